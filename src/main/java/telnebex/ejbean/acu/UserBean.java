/*
 * Maps the user properties to the columns of UserEJB, reading or writing the row at each call.
 */
package telnebex.ejbean.acu;

import telnebex.ejbean.EntityBean;

/**
 * A user (row of UserEJB).
 */
public class UserBean extends EntityBean implements UserLocal {

    public UserBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "UserEJB";
    }

    /**
     * Each getter runs a fresh SELECT of its column, so a value written elsewhere shows at once; a
     * missing row gives null.
     */
    public String getComment() { return getString("comment"); }

    public void setComment(String comment) { set("comment", comment); }

    public String getCreationDate() { return getString("creationDate"); }

    public void setCreationDate(String date) { set("creationDate", date); }

    public String getLabel() { return getString("label"); }

    public void setLabel(String label) { set("label", label); }

    public String getPassword() { return getString("password"); }

    public void setPassword(String password) { set("password", password); }
}
