package telnebex.ejbean;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import telnebex.ejbean.common.ServerLocal;
import telnebex.ejbean.common.ServerLocalHome;
import telnebex.ejbean.faster.CatalogCache;

/**
 * Static access to the server bean, the bridge bean and the bean caches; schedule times are kept
 * in GMT.
 */
public class NEOOMMainBean extends NEOOMBean {

    private static boolean clearOnly = false;

    public static BridgeLocal getBridgeBean() throws NamingException, CreateException {
        return (BridgeLocal) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/Bridge");
    }

    /** The server: the only row of the server table. */
    public static ServerLocal getServer() throws Exception {
        ServerLocalHome home = (ServerLocalHome) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/cServer");
        return (ServerLocal) home.findAll().toArray()[0];
    }

    public static Date gmtToLocal(Date date) {
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static Date localToGmt(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    /** Makes the next clearCache only drop the cached catalog contents, without reading them again. */
    public static void setCacheToClearOnly() {
        clearOnly = true;
    }

    /** Drops the cached catalog contents and, unless told to clear only, reads the catalogs again. */
    public static void clearCache() {
        CatalogCache.clear();
        if (!clearOnly) {
            try {
                ServerLocal server = getServer();
                java.util.Iterator i = server.getCatalogs().iterator();
                while (i.hasNext()) {
                    ((telnebex.ejbean.faster.CatalogLocal) i.next()).getDatasets();
                }
            } catch (Exception e) {
                // the cache fills again on first use
            }
        }
        clearOnly = false;
    }

    /** Imports the objects of an RDF file (migration). */
    public static void importRDF(File file) throws Exception {
        getServer().Import(file);
    }
}
