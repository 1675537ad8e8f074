package telnebex.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class saves the information about the upload files (either DDI or metadata actually)
 */
public class LanguageFileSet {
	
	/**
	 * The actual language this file set is about
	 */
	private String languageCode;
	
	/**
	 * The DDI file (actually, the path of the file on the resource server) 
	 * is the default and can be used if no specific version exists
	 *  for the language concerned
	 *  <code>null</code> if no DDI file
	 */
	private String DDIFileName;
	
	/**
	 * The resource file for EGMS
	 * <code>null</code> if no EGMS resource file
	 */
	private String EGMSResourceFileName;
	
	/**
	 * The hashtable of data file names
	 * for repeatable data files, <id> is the data file id
	 * for not repeatable data files, <id> is "data-0"
	 */
	private Hashtable<String, String> dataFileNames;
	
	/**
	 * The hashtable of cube file names
	 * for repeatable cube files, <id> is the cube file id
	 * for not repeatable cube files, <id> is "cube-0"
	 */
	private Hashtable<String, String> cubeFileNames;
	
	/**
	 * The doc file for EGMS
	 * <code>null</code> if no EGMS doc file
	 */
	private String EGMSDocFileName;

    private static Log logger = LogFactory.getLog(LanguageFileSet.class);	

	public LanguageFileSet(String languageCode) {
		super();
		this.languageCode = languageCode;
		// Both tables start empty, so the getters and unParse never meet null here.
		this.dataFileNames = new Hashtable<String, String>();
		this.cubeFileNames = new Hashtable<String, String>();
	}
	
	/**
	 * @return Returns the languageCode.
	 */
	public String getLanguageCode() {
		return languageCode;
	}
	/**
	 * @param languageCode The languageCode to set.
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	/**
	 * @return Returns the DDIFileName.
	 */
	public String getDDIFileName() {
		return DDIFileName;
	}
	/**
	 * @param fileName The DDIFileName to set.
	 */
	public void setDDIFileName(String fileName) {
		DDIFileName = fileName;
	}

	/**
	 * 
	 * @return the EGMS resource file name (if exists, null otherwise)
	 */
	public String getEGMSResourceFileName() {
		return EGMSResourceFileName;
	}
	
	/**
	 * 
	 * @return the EGMS doc file name (if it exists)
	 */
	public String getEGMSDocFileName() {
		return EGMSDocFileName;
	}
	
	/**
	 * Set the EGMS resource file name
	 * @param resourceFileName	the file name
	 */
	public void setEGMSResourceFileName(String resourceFileName) {		
		this.EGMSResourceFileName = resourceFileName;
	}

	/**
	 * Set the EGMS doc file name
	 * @param egmsFile	the file name
	 */
	public void setEGMSDocFileName(String egmsFile) {
		this.EGMSDocFileName = egmsFile;
	}

	/**
	 * Add a new data file name
	 * @param id		the file id
	 * @param fileName	the file name
	 */
	public void addDataFileName (
			String id, 
			String fileName){
		// Only files that exist at call time are recorded; missing ones are logged at debug and
		// dropped. A repeated id replaces the earlier name. A null id or fileName throws
		// NullPointerException.
		if (new File(fileName).exists()){
			dataFileNames.put(id, fileName);
		}
		else {
			logger.debug("Could not add the data file " + fileName + " to roll back because it does not exist.");
		}
	}

	/**
	 * Add a new cube file name
	 * @param id		the file id
	 * @param fileName	the file name
	 */
    public void addCubeFileName(
		String id,
		String fileName) {
			// Same rule as for data files: only existing files are kept, and a repeated id
			// overwrites the earlier entry.
			if (new File(fileName).exists()){
				cubeFileNames.put(id, fileName);
			}
			else {
				logger.debug("Could not add the cube file " + fileName + " to the roll back because it does not exist.");
			}
	}
	
	/*
	 * @return	the hashtable of data file names
	 * 		keys are data file ids, values the corresponding file names
	 */
	public Hashtable<String, String> getDataFileNames() {
		// Returns the live table, so changes by the caller alter this set and bypass the existence
		// check.
		return dataFileNames;
	}
	
	/*
	 * @return	the hashtable of cube file names
	 * 		keys are cube file ids, values the corresponding file names
	 */
	public Hashtable<String, String> getCubeFileNames() {
		return cubeFileNames;
	}

	/**
	 * Escape a value for use inside an XML attribute or element of a manifest
	 * @param s	the raw value; null is written as "null"
	 * @return	the escaped value
	 */
	public static String escapeXml(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
		
	/**
	 * 
	 * Get XML representation of the languageFileSet
	 * 
	 * @return the XML
	 */
	public String unParse(){
		StringBuilder sb = new StringBuilder();
		String id;
		String element;
		
		// An EGMS resource file suppresses the DDI element entirely. DocFile is written only
		// alongside an EGMS resource file, never on its own.
		if (this.getEGMSResourceFileName() != null) { // EGMS is preferred
			sb.append("<EGMS EGMSFile=\"" + escapeXml(new File(this.getEGMSResourceFileName()).getName()) + "\"");
			if (this.getEGMSDocFileName() != null) {
				sb.append(" DocFile=\"" +  escapeXml(new File(this.getEGMSDocFileName()).getName()) + "\"");
			}
			sb.append("/>\n");
		} else if (this.getDDIFileName() != null) { // default DDI
			sb.append("<DDI File=\"" +  escapeXml(new File(this.getDDIFileName()).getName()) + "\" />\n");
		}

		
		// specific data files
		Enumeration<String> datafiles = this.getDataFileNames().keys();
		while (datafiles.hasMoreElements()) {
			id = datafiles.nextElement();
			element = new File(this.getDataFileNames().get(id)).getName();
			sb.append("<Datafile File=\"" +  escapeXml(element) + "\" ID=\"" +  escapeXml(id) + "\" />\n");
		}
		
		// specific cube files
		Enumeration<String> cubefiles = this.getCubeFileNames().keys();
		while (cubefiles.hasMoreElements()) {
			id = cubefiles.nextElement();
			element = new File(this.getCubeFileNames().get(id)).getName();
			sb.append("<Cubefile File=\"" +  escapeXml(element) + "\" ID=\"" +  escapeXml(id) + "\" />\n");
		}

		return sb.toString();
	}	

}
