package telnebex.rdf;

import java.net.URL;

/**
 * An rdf:Bag; its members are the values of rdf:_1, rdf:_2, ...
 */
public class RDFBag extends RDFObject {

    public RDFBag(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public int getNSize() throws Exception {
        int n = 0;
        while (value(RDFDB.RDF + "_" + (n + 1)) != null)
            n++;
        return n;
    }

    /** Member i, counted from 0. */
    public Object getN(int i) throws Exception {
        return first(value(RDFDB.RDF + "_" + (i + 1)));
    }

    /**
     * The member objects of the bag the reference names, looked up in the store that read the
     * reference.
     */
    public static Object[] getObjs(RDFRef bag) throws Exception {
        URLRef ref = (URLRef) bag;
        RDFBag b = (RDFBag) ref._db.resolve(ref.getURL());
        Object[] objs = new Object[b.getNSize()];
        for (int i = 0; i < objs.length; i++) {
            Object m = b.getN(i);
            objs[i] = m instanceof URLRef ? b.rdfDB.resolve(((URLRef) m).getURL()) : m;
        }
        return objs;
    }
}
