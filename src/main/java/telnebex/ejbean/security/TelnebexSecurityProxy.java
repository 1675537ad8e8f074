package telnebex.ejbean.security;

/**
 * Base of the security proxies generated from the access-control policy.
 */
public class TelnebexSecurityProxy {

	/** The challenge asking an anonymous user to log in (the page login.html). */
	public static final String LOGIN = "login";

	public static String createLoginChallenge() {
		return LOGIN;
	}
}
