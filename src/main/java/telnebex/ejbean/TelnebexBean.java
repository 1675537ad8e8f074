package telnebex.ejbean;

import javax.naming.NamingException;

import telnebex.ejbean.faster.VariableLocalHome;

/**
 * Static access to the homes of the Telnebex (faster) beans.
 */
public class TelnebexBean {

    public static VariableLocalHome getVariableHome() throws NamingException {
        return (VariableLocalHome) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/fVariable");
    }
}
