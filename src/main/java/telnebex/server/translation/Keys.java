/*
 * Builds resource-bundle keys from numeric message ids; for example, 42 becomes "message_42".
 */
package telnebex.server.translation;

public class Keys {

	private static final String message_ = "message_";

	public static String getKeyString(int key) {
		return message_ + key;
	}
}
