package telnebex.ejbean.common;

import java.util.List;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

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

    public EGMSResourceLocal findByKey(String key) throws FinderException {
        List ids = EntityBean.queryColumn("SELECT id FROM EGMSResourceEJB WHERE id=? OR externalId=? ORDER BY id<>?",
            new Object[] {key, key, key});
        if (ids.isEmpty()) {
            throw new ObjectNotFoundException("EGMSResource " + key);
        }
        return new EGMSResourceBean((String) ids.get(0));
    }
}
