package telnebex.server.index.operations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An operation for adding a file to the index
 *
 */
public class AddStudyToIndex implements IndexOperation {

	private File file;
	/**
	 * A null or empty cubeId means the study is not part of a cube.
	 */
	private String cubeId;
	private final String externalId;
	private final String studyLabel;
	private static Log logger = LogFactory.getLog(AddStudyToIndex.class);
	private String id;
	
	/**
	 * Creates a new instance of AddStudyToIndex
	 *
	 * @param file The DDI-file on disk
	 * @param id The ID (framework id) of the study
	 * @param cubeId The ID (framework id) of the cube this study is part of (if it is)
	 * @param externalStudyId the external id of the study
	 * @param studyLabel the label of the study
	 * */
	public AddStudyToIndex(final File file, final String id,
							final String cubeId, final String externalStudyId, final String studyLabel) {
		this.id = id;
		this.file = file;
		this.cubeId = cubeId;
		this.externalId = externalStudyId;
		this.studyLabel = studyLabel;
	}

	/**
	 * Returns null when the file is missing. The caller must check for that and close the stream.
	 */
	public FileInputStream getFileInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException fnfe) {
			logger.error(fnfe,fnfe);
			return null;
		}		
	}
	
	public String getExternalId() {
		return externalId;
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
		return "Adding study "	+
			   getId() + " to the index queue";
	}
	
	public boolean isCube() {
		return (cubeId != null && cubeId.length() > 0);
	}
	
	public String getCubeId() {
		// An empty cubeId is returned as null, so callers see only null or a real id.
		if (!isCube()) {
			return null;
		} else {
			return cubeId;
		}
	}
	
	public String getLabel() {
		return studyLabel;
	}

}
