package telnebex.ejbean.faster;

import telnebex.ejbean.EntityBean;

/**
 * A data file of a study (row of DatafileEJB).
 */
public class DatafileBean extends EntityBean implements DatafileLocal {

    public DatafileBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "DatafileEJB";
    }

    public String getDdiDatafileID() {
        return getString("ddiDatafileID");
    }
}
