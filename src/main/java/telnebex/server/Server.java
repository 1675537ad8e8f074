/*
 * Server-side server object: the first instance constructed becomes a process-wide singleton used
 * by the static accessors. It carries a user database reference and a services bag, resolves URLs
 * from its ID, and forwards class loading and object lookups to Init and Protocol.
 */
package telnebex.server;

import java.io.IOException;
import java.net.URL;

import telnebex.api.NetDB;
import telnebex.api.Protocol;
import telnebex.api.utils.Host;
import telnebex.api.utils.URLUtils;
import telnebex.client.Init;
import telnebex.rdf.RDFBag;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFRef;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Server extends telnebex.api.Server {

    private static Log logger = LogFactory.getLog(Server.class);
    /**
     * Set by the first Server constructed; later instances are not registered.
     */
    static Server __unique;


    /**
     * Use a cache for classes retrieved from the DB....
     */
    static boolean __useCache = false;

    RDFRef _userDB;

    public Server(RDFDB db, URL id) throws Exception {
        super(db, id);
        setServerX(this);
        logger.debug("Server obj created with ID=" + getID());

    }

    public static void setServerX(Server server) {
        if (__unique == null)
            __unique = server;
    }


    static void setDebug() throws Exception {
    }


    public void set_userDB(RDFRef url) {
        _userDB = url;
    }

    public URL getURL() throws Exception {
        return URLUtils.getServer(getID());
    }

    public URL getURL(String path) throws Exception {
        // Resolved against the server URL by java.net.URL rules, so "x" replaces the last path
        // segment while "/x" replaces the whole path.
        return new URL(getURL(), path);
    }

    public Object[] getServicesArray() throws Exception {
        return RDFBag.getObjs(_services);
    }


    /**
     * Throws NullPointerException if no Server has been constructed yet.
     */
    public static String getName() throws Exception {
        return __unique.getLabel();
    }

    public static Server getServerX() {
        return __unique;
    }

    public static NetDB getObjsDB() {
        return Protocol.getDB();
    }

    public static String getForm(String name) throws IOException {
        return Host.getResourceContent(name + ".html");
    }

    public RDFRef get_userDB() {
        return _userDB;
    }

    static RDFObj lookup(String id) throws Exception {
        // A malformed id string fails in the URL constructor before any lookup.
        return Protocol.getDB().lookup(new URL(id));
    }


    static void addProp(StringBuffer buf, String name, String remark) {
        // Appends "\nname=value (remark)". An unset property shows as "null", as in "\nfoo=null
        // (bar)".
        buf.append("\n" + name + "=" + System.getProperty(name) + " (" + remark + ")");
    }


    /**
     * loads a given class through Init.loadNSClass
     *
     * @param cls name of the class to be loaded
     * @throws Exception
     */
    public static void loadNSClass(NetDB db, String cls) throws Exception {
        // Loads with the shared __useCache setting, which is false unless changed elsewhere.
        Init.loadNSClass(db, cls, __useCache);
    }

    public static void loadNSClass(String cls) throws Exception {
        Init.loadNSClass(cls, __useCache);
    }

}
