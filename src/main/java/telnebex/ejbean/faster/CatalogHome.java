/*
 * Creates and looks up catalogs in CatalogEJB and makes CatalogBean instances for their ids.
 * Creation inserts only the id and the creation date; the label and the links are set later
 * through the bean.
 */
package telnebex.ejbean.faster;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.FinderException;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;
import telnebex.server.configuration.TelnebexUtils;

/**
 * Home of the catalogs (fCatalog).
 */
public class CatalogHome extends EntityHome implements CatalogLocalHome {

    protected String getTable() {
        return "CatalogEJB";
    }

    protected EntityBean newBean(String id) {
        return new CatalogBean(id);
    }

    public CatalogLocal create(String id) throws CreateException {
        // An id that already exists is refused with DuplicateKeyException before any insert is
        // tried.
        if (findBean(id) != null) {
            throw new DuplicateKeyException("Catalog " + id);
        }
        try {
            EntityBean.update("INSERT INTO CatalogEJB (id, creationDate) VALUES (?,?)",
                new Object[] {id, TelnebexUtils.getCreationDate()});
        } catch (Exception e) {
            // Insert failures are rethrown as CreateException, which holds only the cause's text.
            throw new CreateException(e.toString());
        }
        return new CatalogBean(id);
    }

    public CatalogLocal findByPrimaryKey(String id) throws FinderException {
        return (CatalogLocal) findExisting(id);
    }
}
