package telnebex.server.index.operations;

/**
 * This operation stops the queue from blocking after shutdown
 *
 */
public class StopOperation implements IndexOperation {
	

	/* (non-Javadoc)
	 * @see telnebex.server.index.operations.IndexOperation#getId()
	 */
	@Override
	public String getId() {		
		// Fixed ID shared by every stop operation. It names no stored study or resource.
		return "stop";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Added a stop operation to stop the queue from blocking.";
	}
}
