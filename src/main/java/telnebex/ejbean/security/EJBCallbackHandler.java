/*
 * Answers JAAS callbacks with the user name and password fixed at construction. EJBSession.login
 * hands it to the client-login LoginContext, whose EJBLoginModule asks for both.
 */
package telnebex.ejbean.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Gives a user name and password to the login modules of a JAAS LoginContext.
 */
public class EJBCallbackHandler implements CallbackHandler {

    private String user;
    private String password;

    public EJBCallbackHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Callbacks are filled in array order. A null password stays null and does not become an empty
     * char array. Any other callback type throws UnsupportedCallbackException, and callbacks
     * earlier in the array are left already filled.
     */
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(user);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback) callbacks[i]).setPassword(password == null ? null : password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
}
