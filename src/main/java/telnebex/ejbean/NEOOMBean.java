package telnebex.ejbean;

import java.util.HashSet;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Static access to the beans, and the bracketing of the calls made on them: each call from the
 * HTTP object interface runs between startOp and completedOp, and a write operation (publishing)
 * waits until no call is running.
 */
public class NEOOMBean {

    private static HashSet runningOps = new HashSet();

    /** The bean with that id from the home at a full JNDI name ("java:/comp/env/ejb/fVariable"). */
    public static Object getBean(String jndiName, String id) throws Exception {
        Object bean = getAnyBean(jndiName, id, false);
        if (bean == null) {
            throw new FinderException(jndiName + " " + id);
        }
        return bean;
    }

    /**
     * The bean with that id, or null when there is none. A short JNDI name ("fStudy") stands for
     * java:/comp/env/ejb/fStudy. The meaning of the flag is not known from the callers; it is not
     * used.
     */
    public static Object getAnyBean(String jndiName, String id, boolean flag) {
        if (!jndiName.startsWith("java:")) {
            jndiName = "java:/comp/env/ejb/" + jndiName;
        }
        try {
            return ((EntityHome) EJBHomeFactory.getInstance().getLocalHome(jndiName)).findBean(id);
        } catch (NamingException e) {
            throw new EJBException(e);
        }
    }

    public static void startOp(String key) {
        synchronized (runningOps) {
            runningOps.add(key);
        }
    }

    public static void completedOp(String key) {
        synchronized (runningOps) {
            runningOps.remove(key);
            runningOps.notifyAll();
        }
    }

    /** Waits until the running calls have completed. */
    public static void openWriteOp() {
        synchronized (runningOps) {
            while (!runningOps.isEmpty()) {
                try {
                    runningOps.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
