/*
 * Lists the properties and methods that an RDF class resource declares. It asks its store for the
 * resources whose rdfs:domain names this class and keeps those whose Java object is an RDFProperty
 * or an NSMethod. The "All" variants walk superClasses, this class first and then each superclass
 * up the rdfs:subClassOf chain, and join each class's own list in that order. A resource whose
 * domain names two classes of the chain appears once for each of them.
 */
package telnebex.rdf;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * An rdfs:Class. Its properties are the property resources whose rdfs:domain is the class, its
 * methods the method classes whose rdfs:domain is the class.
 */
public class RDFClass extends RDFObject {

    public RDFClass(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public Collection getProperties() throws Exception {
        Vector res = new Vector();
        // withDomain returns only subjects that already have a Java object, in the order of their
        // statements in the store.
        for (Iterator i = rdfDB.withDomain(getID()).iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof RDFProperty)
                res.add(o);
        }
        return res;
    }

    public Collection getAllProperties() throws Exception {
        Vector res = new Vector();
        // superClasses starts with this class itself, so its own properties come before inherited
        // ones.
        for (Iterator i = superClasses().iterator(); i.hasNext();)
            res.addAll(((RDFClass) i.next()).getProperties());
        return res;
    }

    public Vector getMethods() throws Exception {
        Vector res = new Vector();
        for (Iterator i = rdfDB.withDomain(getID()).iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof NSMethod)
                res.add(o);
        }
        return res;
    }

    public Vector getAllMethods() throws Exception {
        Vector res = new Vector();
        for (Iterator i = superClasses().iterator(); i.hasNext();)
            res.addAll(((RDFClass) i.next()).getMethods());
        return res;
    }

    /** This class and its superclasses, nearest first. */
    Vector superClasses() throws Exception {
        Vector res = new Vector();
        // classChain also holds superclass ids that have no statements; resolve gives null or a
        // non-class object for those, and the instanceof test drops them.
        for (Iterator i = rdfDB.classChain(getID().toString()).iterator(); i.hasNext();) {
            // A subClassOf value that is not a valid URL makes new URL throw here.
            RDFObject o = rdfDB.resolve(new URL((String) i.next()));
            if (o instanceof RDFClass)
                res.add(o);
        }
        return res;
    }
}
