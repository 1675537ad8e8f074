package telnebex.server.index.operations;

import org.apache.lucene.index.Term;

/**
 * An operation to delete a study or resource from the index.
 *
 */

public class DeleteFromIndex implements IndexOperation {

	private Term toDelete;
	private String id;
	
	/**
	 * Creates a new delete operation
	 * @param objectid the id of the study or resource.
	 * @param egms whether the object is an E-GMS resource rather than a study
	 */
	
	public DeleteFromIndex(final String objectid, final boolean egms) {
		this.id = objectid;
		// Resources are deleted by resourceid, studies by studyid. The id must equal the stored
		// untokenized value exactly.
		if (egms) {
			this.toDelete = new Term("resourceid", id);
		}
		else {
			this.toDelete = new Term("studyid", id);
		}			
	}
	
	public Term getTerm() {
		return toDelete;
	}

	/* (non-Javadoc)
	 * @see telnebex.server.index.operations.IndexOperation#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Add delete study " + 
				getId() + " operation to the index queue";
	}

}
