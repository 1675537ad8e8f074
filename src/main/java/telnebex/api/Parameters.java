package telnebex.api;

import java.net.URLDecoder;
import java.util.Hashtable;

import telnebex.rdf.RDFObject;

/**
 * Parameter values of a method invocation, keyed by parameter URL (&lt;methodURL&gt;#&lt;name&gt;)
 * or control name (language, opid, onAccessGranted, ...).
 */
public class Parameters extends Hashtable {

    static final String METHOD = "http://www.telnebex.org/rdf/method";

    public Parameters() {
    }

    /** A null value leaves the parameter out. */
    public synchronized Object put(Object key, Object value) {
        if (value == null)
            return remove(key);
        return super.put(key, value);
    }

    /** A parameter object finds its value by its ID, or else by its short ID. */
    public synchronized Object get(Object key) {
        if (key instanceof RDFObject) {
            RDFObject p = (RDFObject) key;
            Object v = super.get(p.getID().toString());
            if (v == null) {
                try {
                    v = super.get(p.getShortID());
                } catch (Exception e) {
                    return null;
                }
            }
            return v;
        }
        return super.get(key);
    }

    /**
     * Reads the URL-encoded query into this map and returns the method URL it names (null if it
     * names none); the method itself is not put in the map.
     */
    public String parseMethodQuery(String query) throws Exception {
        String method = null;
        if (query == null)
            return null;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0)
                continue;
            int pos = pairs[i].indexOf('=');
            String name = URLDecoder.decode(pos < 0 ? pairs[i] : pairs[i].substring(0, pos), "UTF-8");
            String value = pos < 0 ? "" : URLDecoder.decode(pairs[i].substring(pos + 1), "UTF-8");
            if (name.equals(METHOD))
                method = value;
            else
                put(name, value);
        }
        return method;
    }
}
