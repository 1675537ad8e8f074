package telnebex.rdf;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * An RDF resource named by an absolute URL. Its statements are kept by the store it lives in;
 * the Java class of the object is chosen by the store's mappings.
 */
public class RDFObject implements RDFObj {

    RDFDB rdfDB;

    URL rdfID;

    public RDFObject() {
    }

    public RDFObject(RDFDB db, URL id) throws Exception {
        init(db, id);
    }

    /**
     * Registers the object under id in db.
     */
    public void init(RDFDB db, URL id) throws Exception {
        rdfDB = db;
        rdfID = id;
        if (db != null)
            db.register(this);
    }

    public URL getID() {
        return rdfID;
    }

    public RDFDB getDB() {
        return rdfDB;
    }

    /**
     * Local name of the ID: the part after '#', or else after the last '/'.
     */
    public String getShortID() throws Exception {
        return RDFDB.localName(rdfID.toString());
    }

    public String getLabel() {
        return literal(RDFDB.LABEL);
    }

    public String getComment() throws Exception {
        return literal(RDFDB.COMMENT);
    }

    public RDFClass getType() throws Exception {
        Object t = first(value(RDFDB.TYPE));
        if (!(t instanceof URLRef))
            return null;
        return (RDFClass) rdfDB.resolve(((URLRef) t).getURL());
    }

    public Object getCreationDate() throws Exception {
        Map props = rdfDB == null ? null : rdfDB.props(rdfID);
        if (props == null)
            return null;
        for (Iterator i = props.keySet().iterator(); i.hasNext();) {
            String p = (String) i.next();
            if (RDFDB.localName(p).equals("creationDate"))
                return first(props.get(p));
        }
        return null;
    }

    /**
     * Value of the property: a String for a literal, a URLRef for a resource, a Vector when the
     * property is given more than once.
     */
    public Object get(RDFProperty p) throws Exception {
        return value(p.getID().toString());
    }

    /**
     * Notify that the object properties has been updated.
     */
    public void initialised() {
    }

    public String toString() {
        return String.valueOf(rdfID);
    }

    Object value(String prop) {
        Map props = rdfDB == null ? null : rdfDB.props(rdfID);
        return props == null ? null : props.get(prop);
    }

    String literal(String prop) {
        Object v = first(value(prop));
        return v == null ? null : v.toString();
    }

    static Object first(Object v) {
        if (v instanceof Vector)
            return ((Vector) v).isEmpty() ? null : ((Vector) v).get(0);
        return v;
    }
}
