package telnebex.rdf;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Decides which objects RDFDB.collectObjects gathers, starting from a root object.
 */
public abstract class Filter {

    public abstract void filter(Object obj, HashSet saveObjs) throws Exception;

    /**
     * Filters every element of the list; when recursive is false the elements are only added.
     */
    protected void filterList(List objs, HashSet saveObjs, boolean recursive) throws Exception {
        if (objs == null)
            return;
        for (Iterator i = objs.iterator(); i.hasNext();) {
            Object o = i.next();
            if (recursive)
                filter(o, saveObjs);
            else
                saveObjs.add(o);
        }
    }
}
