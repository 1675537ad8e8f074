/*
 * Hands out roles as RoleBean objects over the rows of RoleEJB; finding and querying come from
 * EntityHome.
 */
package telnebex.ejbean.acu;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;

/**
 * Home of the roles (aRole).
 */
public class RoleHome extends EntityHome implements RoleLocalHome {

    protected String getTable() {
        return "RoleEJB";
    }

    protected EntityBean newBean(String id) {
        return new RoleBean(id);
    }
}
