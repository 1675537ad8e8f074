package telnebex.ejbean;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Service locator for the local homes: looks each JNDI name up once and keeps the home.
 */
public class EJBHomeFactory {

    private static EJBHomeFactory instance = new EJBHomeFactory();

    private Hashtable homes = new Hashtable();

    private EJBHomeFactory() {
    }

    public static EJBHomeFactory getInstance() {
        return instance;
    }

    public Object getLocalHome(String jndiName) throws NamingException {
        Object home = homes.get(jndiName);
        if (home == null) {
            home = new InitialContext().lookup(jndiName);
            homes.put(jndiName, home);
        }
        return home;
    }
}
