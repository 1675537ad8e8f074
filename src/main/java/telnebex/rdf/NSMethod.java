package telnebex.rdf;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A method is a class (a subclass of telnebex:Method) whose instances are operations. Its
 * parameters are the telnebex:Parameter properties whose domain is the method.
 */
public class NSMethod extends RDFClass {

    public NSMethod(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public Collection getParameters() throws Exception {
        Vector res = new Vector();
        for (Iterator i = getProperties().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof NSParameter)
                res.add(o);
        }
        return res;
    }

    public RDFClass getDomain() throws Exception {
        Object d = first(value(RDFDB.DOMAIN));
        return d instanceof URLRef ? (RDFClass) rdfDB.resolve(((URLRef) d).getURL()) : null;
    }

    public RDFClass getRangeType() throws Exception {
        Object r = first(value(RDFDB.RANGE));
        return r instanceof URLRef ? (RDFClass) rdfDB.resolve(((URLRef) r).getURL()) : null;
    }
}
