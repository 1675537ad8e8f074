/*
 * Finds studies through the inherited EntityHome helpers: this class supplies the StudyEJB table
 * and a StudyBean factory, and findByKey passes the stdyID column to findByIdOr.
 */
package telnebex.ejbean.faster;

import javax.ejb.FinderException;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;

/**
 * Home of the studies (fStudy).
 */
public class StudyHome extends EntityHome implements StudyLocalHome {

    protected String getTable() {
        return "StudyEJB";
    }

    protected EntityBean newBean(String id) {
        return new StudyBean(id);
    }

    /**
     * The result of findByIdOr is cast to StudyLocal, so the bean it returns must implement that
     * interface.
     */
    public StudyLocal findByKey(String key) throws FinderException {
        return (StudyLocal) findByIdOr("stdyID", key);
    }
}
