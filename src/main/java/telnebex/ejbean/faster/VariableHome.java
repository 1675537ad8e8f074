/*
 * Lets the inherited EntityHome helpers find variables: it names the VariableEJB table, and
 * newBean wraps each id in a VariableBean.
 */
package telnebex.ejbean.faster;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.EntityHome;

/**
 * Home of the variables (fVariable).
 */
public class VariableHome extends EntityHome implements VariableLocalHome {

    protected String getTable() {
        return "VariableEJB";
    }

    protected EntityBean newBean(String id) {
        return new VariableBean(id);
    }
}
