package telnebex.api.utils;

/**
 * A sequence of events in time.
 */
public interface EventSequence {

	/**
	 * Milliseconds until the next event: 0 means now, -1 that the sequence has ended.
	 */
	long getWait();
}
