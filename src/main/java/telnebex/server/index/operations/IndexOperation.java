package telnebex.server.index.operations;

/**
 * Implemented by every entry on the index queue, including the stop marker.
 */
public interface IndexOperation {
	
	/**
	 * 
	 * The ID of the object this operation will modify
	 * 
	 */
	public String getId();

}
