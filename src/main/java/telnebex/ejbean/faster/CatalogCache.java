package telnebex.ejbean.faster;

import java.util.Hashtable;
import java.util.List;

/**
 * The children of each catalog, read once from the catalog statements and kept until a change
 * to the catalogs or statements clears them.
 */
public class CatalogCache {

    private static Hashtable children = new Hashtable();

    /** The ids of the children of one type (a short JNDI name such as fStudy) of a catalog. */
    static synchronized List get(String catalogId, String objectType) {
        String key = catalogId + " " + objectType;
        List ids = (List) children.get(key);
        if (ids == null) {
            ids = CatalogBean.queryColumn("SELECT objectId FROM StatementEJB WHERE subjectType='fCatalog'"
                + " AND subjectId=? AND predicateType='children' AND objectType=? ORDER BY predicateIndex",
                new Object[] {catalogId, objectType});
            children.put(key, ids);
        }
        return ids;
    }

    public static synchronized void clear() {
        children.clear();
    }
}
