package telnebex.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFObject;

import org.apache.log4j.Logger;

/**
 * The networked store: an object's RDF/XML is fetched by HTTP GET of its URL, through the
 * current Protocol.
 */
public class NetDB extends RDFDB {

    private static Logger logger = Logger.getLogger(NetDB.class);

    /** The built-in schema: rdf/rdfs vocabulary, telnebex:Method, telnebex:Parameter, value types. */
    static final String BASICS = "/telnebex/client/basics.rdf";

    public NetDB() {
        try {
            addMapping(TELNEBEX + "Method", "telnebex.api.Method");
            addClassMapping(RDF + "Bag", "telnebex.api.CollectionType");
            String[] types = {"Void", "String", "Password", "File", "URL", "Integer", "Float", "Double", "Date", "Boolean"};
            for (int i = 0; i < types.length; i++)
                addClassMapping(TELNEBEX + types[i], "telnebex.api." + types[i] + "Type");
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    public void loadBasics() throws Exception {
        InputStream in = NetDB.class.getResourceAsStream(BASICS);
        if (in == null)
            throw new Exception("Resource " + BASICS + " not found");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        load(out.toString("UTF-8"), null);
    }

    /** Fetches the object over HTTP, replacing any cached copy. */
    public RDFObject reload(URL id) throws Exception {
        MIMEObject m = new BasicExecutorLog(new Bookmark(id), Protocol.getHTTPTimeoutInSecs(), false).executeIt();
        if (m.getStatusCode() != 200)
            throw new Exception("Could not retrieve " + id + ": HTTP " + m.getStatusCode());
        load(m.getContent(), id);
        return (RDFObject) lookup(id);
    }

    /** The object, fetched if not held or stale. */
    public RDFObject retrieve(String url) throws Exception {
        return resolve(new URL(url));
    }

    /**
     * The object, with its class, the superclasses and their properties and methods, so that it
     * is made as the most derived mapped Java class.
     */
    public RDFObject retrieveWithClassChain(URL id) throws Exception {
        RDFObject o = resolve(id);
        if (o == null)
            return null;
        RDFObj type = null;
        try {
            type = o.getType();
        } catch (Exception e) {
            logger.error(e, e);
        }
        if (type != null) {
            List chain = classChain(type.getID().toString());
            for (Iterator i = chain.iterator(); i.hasNext();)
                resolve(new URL((String) i.next()));
            // new superclasses may have been learnt on the way
            for (Iterator i = classChain(type.getID().toString()).iterator(); i.hasNext();)
                resolve(new URL((String) i.next()));
        }
        return recreate(id);
    }

    /**
     * Makes the Java object for id again under the current mappings; null when the object can
     * not be had.
     */
    public RDFObject recreate(URL id) throws Exception {
        if (!holds(id)) {
            try {
                reload(id);
            } catch (Exception e) {
                logger.error(e, e);
                return null;
            }
        }
        return renew(id);
    }

    protected RDFObject resolve(URL id) throws Exception {
        RDFObject o = (RDFObject) lookup(id);
        if (o == null || isStale(id))
            o = reload(id);
        return o;
    }
}
