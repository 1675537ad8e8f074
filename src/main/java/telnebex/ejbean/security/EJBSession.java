package telnebex.ejbean.security;

import javax.security.auth.login.LoginContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A session of a user with the beans: who is logged in, from which address.
 */
public class EJBSession {

    private static Log logger = LogFactory.getLog(EJBSession.class);

    private String id;
    private String ip;
    private String user;
    private String password;

    public EJBSession(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Logs the user in through the JAAS configuration "client-login"; the session keeps the user
     * and password only when the login is accepted.
     */
    public boolean login(String user, String password) {
        try {
            new LoginContext("client-login", new EJBCallbackHandler(user, password)).login();
            this.user = user;
            this.password = password;
            return true;
        } catch (Exception e) {
            logger.debug("Login of " + user + " from " + ip + " refused: " + e);
            return false;
        }
    }
}
