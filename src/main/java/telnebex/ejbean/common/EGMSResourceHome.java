/*
 * Hands out E-GMS resources as EGMSResourceBean objects over EGMSResourceEJB and finds one by its
 * id or its external id.
 */
package telnebex.ejbean.common;

import javax.ejb.FinderException;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;

/**
 * Home of the E-GMS resources (cEGMSResource).
 */
public class EGMSResourceHome extends EntityHome implements EGMSResourceLocalHome {

    protected String getTable() {
        return "EGMSResourceEJB";
    }

    protected EntityBean newBean(String id) {
        return new EGMSResourceBean(id);
    }

    /**
     * When one row's id and another row's external id both match, findByIdOr puts the row with
     * that id first.
     */
    public EGMSResourceLocal findByKey(String key) throws FinderException {
        return (EGMSResourceLocal) findByIdOr("externalId", key);
    }
}
