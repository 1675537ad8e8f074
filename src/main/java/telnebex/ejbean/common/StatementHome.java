/*
 * Creates and finds statement rows in StatementEJB and makes StatementBean instances for their
 * ids. Creation inserts the row directly with a random id and uses the predicate type as its label
 * too. It then clears the catalog children cache, so later reads see the new link.
 */
package telnebex.ejbean.common;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;
import telnebex.ejbean.faster.CatalogCache;
import telnebex.server.MigrationUtils;
import telnebex.server.configuration.TelnebexUtils;

/**
 * Home of the statements (cStatement).
 */
public class StatementHome extends EntityHome implements StatementLocalHome {

    protected String getTable() {
        return "StatementEJB";
    }

    protected EntityBean newBean(String id) {
        return new StatementBean(id);
    }

    public StatementLocal create(String subjectType, String subjectId, String objectType, String objectId,
            String predicateType, int predicateIndex) throws CreateException {
        String id = MigrationUtils.getRandomString();
        try {
            EntityBean.update("INSERT INTO StatementEJB (id, label, creationDate, subjectType, subjectId, objectType,"
                + " objectId, predicateType, predicateIndex) VALUES (?,?,?,?,?,?,?,?,?)",
                new Object[] {id, predicateType, TelnebexUtils.getCreationDate(), subjectType, subjectId, objectType,
                    objectId, predicateType, new Integer(predicateIndex)});
        } catch (Exception e) {
            // Any insert failure, including a clash on the random id, comes back as a
            // CreateException that carries only the cause's text.
            throw new CreateException(e.toString());
        }
        CatalogCache.clear();
        return new StatementBean(id);
    }

    public Collection findByObject(String objectType, String objectId) throws FinderException {
        // Rows come back in id order, which is not the order of their predicate indexes.
        return findWhere("WHERE objectType=? AND objectId=? ORDER BY id", new Object[] {objectType, objectId});
    }
}
