package telnebex.api.utils;

/**
 * Sleeping without the checked InterruptedException.
 */
public class Timer {

	/**
	 * Sleeps for ms milliseconds; an interrupt ends the sleep early and is kept on the thread.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
