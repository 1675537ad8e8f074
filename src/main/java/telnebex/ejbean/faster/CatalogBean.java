/*
 * Represents one CatalogEJB row and the catalog's membership links, which are stored as 'children'
 * statements in StatementEJB with the catalog as their subject. AddChild, RemoveChild and Remove
 * edit those rows with SQL and then clear CatalogCache, because getDatasets reads a catalog's
 * study children through that cache. The type recorded for a child comes from the interface the
 * child implements.
 */
package telnebex.ejbean.faster;

import java.util.Collection;
import java.util.List;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.repository.Query;

/**
 * A catalog (row of CatalogEJB). Its children are the objects of the "children" statements
 * (StatementEJB) whose subject is the catalog.
 */
public class CatalogBean extends EntityBean implements CatalogLocal {

    public CatalogBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "CatalogEJB";
    }

    /** A repository query ("GET ...") to run against the catalog data. */
    public static Query newQuery(String query) throws Exception {
        return Query.newQuery(query);
    }

    public String getLabel() {
        return getString("label");
    }

    public void setLabel(String label) {
        set("label", label);
    }

    public Collection getDatasets() {
        return new StudyHome().beans(CatalogCache.get(id, "fStudy"));
    }

    public void AddChild(NEOOMLocal child) {
        String type = type(child);
        // A child that is already linked is not linked a second time; only the cache gets cleared.
        List known = queryColumn("SELECT id FROM StatementEJB WHERE subjectType='fCatalog' AND subjectId=?"
            + " AND predicateType='children' AND objectType=? AND objectId=?", new Object[] {id, type, child.getId()});
        if (known.isEmpty()) {
            Object max = queryColumn("SELECT MAX(predicateIndex) FROM StatementEJB WHERE subjectType='fCatalog'"
                + " AND subjectId=?", new Object[] {id}).get(0);
            // The new link goes after the catalog's highest index: with none it gets 1, and with a
            // highest of 4 it gets 5. The maximum covers all of this catalog's statements, not
            // only the children of this type.
            int index = max == null ? 1 : ((Number) max).intValue() + 1;
            String date;
            try {
                date = TelnebexUtils.getCreationDate();
            } catch (Exception e) {
                // If the date lookup fails, the link is still inserted, with a null creation date.
                date = null;
            }
            // The row id joins the catalog id, child id and index, for example C1_S7_5.
            update("INSERT INTO StatementEJB (id, label, creationDate, subjectType, subjectId, objectType, objectId,"
                + " predicateType, predicateIndex) VALUES (?,?,?,'fCatalog',?,?,?,'children',?)",
                new Object[] {id + "_" + child.getId() + "_" + index, "children", date, id, type, child.getId(),
                    new Integer(index)});
        }
        CatalogCache.clear();
    }

    public void RemoveChild(NEOOMLocal child) {
        update("DELETE FROM StatementEJB WHERE subjectType='fCatalog' AND subjectId=? AND predicateType='children'"
            + " AND objectType=? AND objectId=?", new Object[] {id, type(child), child.getId()});
        CatalogCache.clear();
    }

    private static String type(NEOOMLocal child) {
        // Anything that is neither a study nor an E-GMS resource is recorded as a catalog.
        return child instanceof StudyLocal ? "fStudy" : child instanceof EGMSResourceLocal ? "cEGMSResource" : "fCatalog";
    }

    public void Remove() {
        // Links in which this catalog is the parent or the child are deleted before its own row.
        update("DELETE FROM StatementEJB WHERE (subjectType='fCatalog' AND subjectId=?)"
            + " OR (objectType='fCatalog' AND objectId=?)", new Object[] {id, id});
        update("DELETE FROM CatalogEJB WHERE id=?", new Object[] {id});
        CatalogCache.clear();
    }
}
