/*
 * Hands out users as UserBean objects over the rows of UserEJB; lookups and queries come from
 * EntityHome.
 */
package telnebex.ejbean.acu;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;

/**
 * Home of the users (aUser).
 */
public class UserHome extends EntityHome implements UserLocalHome {

    protected String getTable() {
        return "UserEJB";
    }

    protected EntityBean newBean(String id) {
        return new UserBean(id);
    }
}
