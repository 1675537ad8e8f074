package telnebex.ejbean.security;

import java.util.Collection;
import java.util.Vector;

/**
 * The outcome of an access condition: the ids of the objects granted (none for FALSE), a
 * challenge the user must answer first (e.g. log in), or the error met while evaluating.
 */
public class AccessResult {

	public static final AccessResult FALSE = new AccessResult(new Vector());

	private Collection universe;
	private String challenge;
	private Exception error;

	public AccessResult(Collection universe) {
		this.universe = universe;
	}

	public AccessResult(String challenge) {
		this.challenge = challenge;
		this.universe = new Vector();
	}

	public AccessResult(Exception error) {
		this.error = error;
		this.universe = new Vector();
	}

	public Collection getUniverse() {
		return universe;
	}

	public String getChallenge() {
		return challenge;
	}

	public Exception getError() {
		return error;
	}

	/** Neither a challenge nor an error. */
	public boolean isDecided() {
		return challenge == null && error == null;
	}
}
