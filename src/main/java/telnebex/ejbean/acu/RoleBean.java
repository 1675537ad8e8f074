package telnebex.ejbean.acu;

import telnebex.ejbean.EntityBean;

/**
 * A role of the access-control policy (row of RoleEJB).
 */
public class RoleBean extends EntityBean implements RoleLocal {

    public RoleBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "RoleEJB";
    }
}
