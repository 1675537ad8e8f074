/*
 * Checks a user name and password against the UserEJB table. login asks the handler saved by
 * initialize for both, so initialize must run first. It then reads the stored password for that id
 * and compares the two texts. commit, abort and logout just report success, and this module adds
 * no principals to the Subject.
 */
package telnebex.ejbean.security;

import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import telnebex.ejbean.EntityBean;

/**
 * The login module of the JAAS configuration "client-login": accepts a user whose password matches
 * the user's row in UserEJB.
 */
public class EJBLoginModule implements LoginModule {

    private CallbackHandler handler;

    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        this.handler = handler;
    }

    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user");
        PasswordCallback password = new PasswordCallback("password", false);
        // Any handler failure, including UnsupportedCallbackException, is turned into a plain
        // LoginException that carries the failure's text.
        try {
            handler.handle(new Callback[] {name, password});
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        char[] given = password.getPassword();
        List stored;
        // A runtime failure of the query is likewise reported as a LoginException and does not
        // escape unchecked.
        try {
            stored = EntityBean.queryColumn("SELECT password FROM UserEJB WHERE id=?", new Object[] {name.getName()});
        } catch (RuntimeException e) {
            throw new LoginException(e.toString());
        }
        // Login is refused when no row has that id, when no password was given, or when the texts
        // differ. With several rows only the first is compared, and a stored null never equals the
        // given string.
        if (stored.isEmpty() || given == null || !new String(given).equals(stored.get(0))) {
            throw new FailedLoginException("Login refused for user " + name.getName());
        }
        return true;
    }

    public boolean commit() {
        return true;
    }

    public boolean abort() {
        return true;
    }

    public boolean logout() {
        return true;
    }
}
