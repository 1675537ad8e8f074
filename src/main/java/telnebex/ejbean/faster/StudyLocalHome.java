package telnebex.ejbean.faster;

import java.util.Collection;

import javax.ejb.FinderException;

public interface StudyLocalHome {

    public Collection findAll() throws FinderException;

    /** The study with that id or that external id (IDNo). */
    public StudyLocal findByKey(String key) throws FinderException;
}
