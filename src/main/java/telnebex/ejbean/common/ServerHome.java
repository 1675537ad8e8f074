/*
 * Binds the server entity's home to the ServerEJB table and turns each looked-up id into a
 * ServerBean.
 */
package telnebex.ejbean.common;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;

/**
 * Home of the server (cServer).
 */
public class ServerHome extends EntityHome implements ServerLocalHome {

    protected String getTable() {
        return "ServerEJB";
    }

    protected EntityBean newBean(String id) {
        return new ServerBean(id);
    }
}
