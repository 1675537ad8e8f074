package telnebex.ejbean.security;

/**
 * Thrown while a condition is evaluated when the user must answer a challenge (e.g. log in)
 * before access can be decided. Unchecked: the generated conditions catch it around calls that
 * declare nothing.
 */
public class ChallengeException extends RuntimeException {

	private String challenge;

	public ChallengeException(String challenge) {
		super(challenge);
		this.challenge = challenge;
	}

	public String getChallenge() {
		return challenge;
	}
}
