package telnebex.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import telnebex.api.NetDB;
import telnebex.api.Protocol;

import org.apache.log4j.Logger;

/**
 * Static set-up of the client side: the mappings from the RDF classes to the client API classes
 * (telnebex.api, telnebex.api.common, telnebex.api.faster) and the namespace classes.
 *
 * The namespace classes (http://www.telnebex.org/rdf/{common,faster,acu}/...) can not be had
 * from their URLs, so each namespace's classes are shipped as the resource
 * /telnebex/client/classes/&lt;namespace&gt;.rdf (rdf.rdf for http://www.telnebex.org/rdf/ itself).
 */
public class Init {

    private static Logger logger = Logger.getLogger(Init.class);

    static final String NS = "http://www.telnebex.org/rdf/";

    /** The namespaces whose classes are shipped. */
    static final String[] NAMESPACES = {"rdf", "common", "faster", "acu"};

    /** RDF class -> client API class. */
    static final String[][] MAPPINGS = {
        {telnebex.api.Catalog.CLASS_ID, "telnebex.api.Catalog"},
        {telnebex.api.Dataset.CLASS_ID, "telnebex.api.Dataset"},
        {telnebex.api.common.Server.CLASS_ID, "telnebex.api.common.Server"},
        {telnebex.api.common.ServerHome.CLASS_ID, "telnebex.api.common.ServerHome"},
        {telnebex.api.common.EGMSResource.CLASS_ID, "telnebex.api.common.EGMSResource"},
        {telnebex.api.common.EGMSResource2.CLASS_ID, "telnebex.api.common.EGMSResource2"},
        {telnebex.api.faster.Catalog.CLASS_ID, "telnebex.api.faster.Catalog"},
        {telnebex.api.faster.Study.CLASS_ID, "telnebex.api.faster.Study"},
        {telnebex.api.faster.Study2.CLASS_ID, "telnebex.api.faster.Study2"},
        {telnebex.api.faster.Study3.CLASS_ID, "telnebex.api.faster.Study3"},
        {telnebex.api.faster.Study4.CLASS_ID, "telnebex.api.faster.Study4"},
        {telnebex.api.faster.Study4Home.CLASS_ID, "telnebex.api.faster.Study4Home"},
        {telnebex.api.faster.Variable.CLASS_ID, "telnebex.api.faster.Variable"},
    };

    /** Set once one of the init methods has run: from then on every new Protocol is set up. */
    static boolean __initialised;

    /**
     * Set-up for the server's own services, which call the server as clients. Once per JVM.
     */
    public static void serviceInit() throws Exception {
        init();
    }

    /**
     * Set-up for the admin web application; called on every request, so it does the work once.
     */
    public static void lightInit() throws Exception {
        init();
    }

    /**
     * Set-up for the object browser, whose method calls go through the session's Protocol.
     */
    public static void objectBrowserInit() throws Exception {
        init();
    }

    static synchronized void init() throws Exception {
        if (__initialised)
            return;
        __initialised = true;
        logger.debug("client set-up");
        if (Protocol.getDB() != null)
            setUp(Protocol.getDB());
    }

    /**
     * Sets up the store of a new Protocol once the client side has been initialised.
     */
    public static void setUpProtocolDB(NetDB db) throws Exception {
        if (__initialised)
            setUp(db);
    }

    /**
     * Maps the RDF classes to the client API classes and loads the basic schema and the
     * namespace classes into db.
     */
    static void setUp(NetDB db) throws Exception {
        for (int i = 0; i < MAPPINGS.length; i++)
            db.addMapping(MAPPINGS[i][0], MAPPINGS[i][1]);
        db.loadBasics();
        loadNSClasses(db, true);
    }

    /**
     * Loads the classes of every shipped namespace into db. They come from the shipped resources
     * either way, as their URLs can not be fetched.
     * @param useCache whether the classes may come from the cache rather than the net
     */
    public static void loadNSClasses(NetDB db, boolean useCache) throws Exception {
        for (int i = 0; i < NAMESPACES.length; i++)
            loadNamespace(db, NAMESPACES[i]);
    }

    /**
     * Loads a class, with the other classes of its namespace, into db.
     * @param cls the URL of the class, e.g. http://www.telnebex.org/rdf/faster/Study
     * @param useCache when true a class db already holds is not read again
     */
    public static void loadNSClass(NetDB db, String cls, boolean useCache) throws Exception {
        if (useCache && db.lookup(cls) != null)
            return;
        if (!cls.startsWith(NS))
            throw new Exception("Not a Telnebex class: " + cls);
        String name = cls.substring(NS.length());
        loadNamespace(db, name.indexOf('/') < 0 ? "rdf" : name.substring(0, name.indexOf('/')));
        if (db.lookup(cls) == null)
            throw new Exception("Unknown class: " + cls);
    }

    /** Loads a class into the current Protocol's store. */
    public static void loadNSClass(String cls, boolean useCache) throws Exception {
        loadNSClass(Protocol.getDB(), cls, useCache);
    }

    static void loadNamespace(NetDB db, String ns) throws Exception {
        String res = "/telnebex/client/classes/" + ns + ".rdf";
        InputStream in = Init.class.getResourceAsStream(res);
        if (in == null)
            throw new Exception("Resource " + res + " not found");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        logger.debug("loading " + res);
        db.load(out.toString("UTF-8"));
    }
}
