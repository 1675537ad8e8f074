package telnebex.ejbean.common;

import java.util.Collection;

import javax.ejb.FinderException;

public interface EGMSResourceLocalHome {

    public Collection findAll() throws FinderException;

    /** The resource with that id or that external id. */
    public EGMSResourceLocal findByKey(String key) throws FinderException;
}
