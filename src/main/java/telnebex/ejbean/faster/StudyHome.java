package telnebex.ejbean.faster;

import java.util.List;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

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

    public StudyLocal findByKey(String key) throws FinderException {
        List ids = EntityBean.queryColumn("SELECT id FROM StudyEJB WHERE id=? OR stdyID=? ORDER BY id<>?",
            new Object[] {key, key, key});
        if (ids.isEmpty()) {
            throw new ObjectNotFoundException("Study " + key);
        }
        return new StudyBean((String) ids.get(0));
    }
}
