package telnebex.ejbean.security;

import java.util.Hashtable;

/**
 * The sessions by id, and the session the current thread acts in.
 */
public class EJBAction {

    private static Hashtable sessions = new Hashtable();

    private static ThreadLocal current = new ThreadLocal();

    /** The session with that id, or null. */
    public static EJBSession getSession(String id) {
        return (EJBSession) sessions.get(id);
    }

    public static void setCurrentSession(EJBSession session) {
        sessions.put(session.getId(), session);
        current.set(session);
    }

    /** Forgets the session with that id, when its web session ends. */
    public static void removeSession(String id) {
        sessions.remove(id);
    }

    public static void clearCurrentSession() {
        current.remove();
    }
}
