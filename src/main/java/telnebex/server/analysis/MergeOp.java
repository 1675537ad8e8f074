package telnebex.server.analysis;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.api.utils.StringUtils;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.faster.CatalogBean;
import telnebex.ejbean.faster.VariableLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.repository.Query;
import telnebex.server.service.CommandExecutor;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 /**
 * MergeOp is the merging service's interface to the merging engine.
 * The input keys and variables etc. are translated into an XML
 * script of parameters for the merging engine.
 */

public class MergeOp {

	/** The modified file after all files and variables have been merged */
	public String outputDataset;
	
	/** The full path name of the combined active file */
	public String activeDataset;
			
	/** The full path name of the external file */
	public String externalDataset;
	
	/** The full list of variables requested from all files */
	public String variableList;
	
	/** The full list of weighting variables requested from all files */
	public String weights;
	
	/** The full list of true selection condition variables requested from all files */
	public String condition;
	
	/** The full list of dependent variables requested from all files */
	public String dependent;
	
	/** The full list of independent variables requested from all files */
	public String independent;
	
	/** The full list of filter variables requested from all files */
	public String filter;
	
	/** The full list of reference category variables requested from all files */
	public String reference;
	        
	/** The ID of the DDI XML file that describes all files to be merged */
	public String id;
	
	/** The ID of the DDI Catalog holding the DDI files */
	public String catalog;
	
	/** The directory of the modified (active) file */
	public String activeDirectory;
	
	/** The directory of the merged file */
	public String outputDirectory;
	
	/** The suffix given to variables from the external file */
	public String extSuffix;
	
	/** Table of original and altered variable names - hashed by the original variable name including file ID */
	public Hashtable varNamesTable;
	
	/** A list of <i>all</i> variables used as keys - must be matched in at least two files for all files to be merged  */
	Vector keyList;
	
	/** A list of all files to be merged (all key variables must be present in this list) */
	Vector fileList;
	
	/** A list of all variables that form ranges */
	Vector rangeList;
	
	/** List of variables from the 'external' dataset */
	Vector externalList;
	
	/** Used to execute the commands needed to carry out the merging */
	private CommandExecutor cmdExecutor;
		
	/** File helper used to resolve file names and IDs */
	private FileOp fileUtils;
	
	/** The list of keys carried over from the active file */
	private String activeCarryKeys;
	
	/** The list of keys carried over from the external file */
	private String externalCarryKeys;
	
	/** The LANGuage code of the alphabet to be used for translations */
	private String alphaDelimiter;
	
	static String _version = "2.4";
	
	private static Log logger = LogFactory.getLog(DownloadOp.class);
  
	/**
	* Class constructor
	* 
	* @param id ID of the DDI XML metadata file
	*/
	
	public MergeOp (String id){
		
		// initialisations
		this.id 		= id;
		this.fileUtils	= new FileOp();
		this.varNamesTable	= new Hashtable ();
		this.keyList 	= new Vector();
		this.fileList	= new Vector();
		this.rangeList	= new Vector();
	}
	
	/**
	 * Creates list of all variables to be merged, based on the variable and key lists supplied
	 * @param keylist List of all key variables
	 * @return List of all variables to be merged
	 * @throws Exception
	 */
  	
	private String getMergeVariables (String keylist) throws Exception
	{
		logger.debug("Deducing merge variables...");
	    StringBuffer fullVarList	= new StringBuffer ();
	    if(!StringUtils.isWhitespace(this.variableList)) {
	    	fullVarList.append (this.variableList);
	    }
	    if(!StringUtils.isWhitespace(this.weights)) {
	    	if (fullVarList.length () > 0)
	    		fullVarList.append (" "); // separate with blanks
	    	fullVarList.append (this.weights);
	    }
	    if(!StringUtils.isWhitespace(this.condition)) {
	    	if (fullVarList.length () > 0)
	    		fullVarList.append (" "); // separate with blanks
	    	fullVarList.append (this.condition);
	    }
	    if(!StringUtils.isWhitespace(this.dependent)) {
	    	if (fullVarList.length () > 0)
	    		fullVarList.append (" "); // separate with blanks
	    	fullVarList.append (this.dependent);
	    }
	    if(!StringUtils.isWhitespace(this.independent)) {
	    	if (fullVarList.length () > 0)
	    		fullVarList.append (" "); // separate with blanks
	    	fullVarList.append (this.independent);
	    }
	    if(!StringUtils.isWhitespace(this.filter)) {
	    	if (fullVarList.length () > 0)
	    		fullVarList.append (" "); // separate with blanks
	    	fullVarList.append (this.filter);	    	
	    }
	    if(!StringUtils.isWhitespace(this.reference)) {
	    	if (fullVarList.length () > 0)
	    		fullVarList.append (" "); // separate with blanks
	    	fullVarList.append (this.reference);		    	
	    }	
	    
	    Vector norm 	= new Vector ();		

	    StringTokenizer	kt	= new StringTokenizer (keylist);
	    String id 			= "";
	    String lastid 		= "";
	    
	    // loop through the keylist, collecting the variables of each key's file
	    while(kt.hasMoreTokens())
	    {
	    	id = FileOp.getFileID(kt.nextToken());
	    	if(!id.equals(lastid))
	    	{
	    		lastid = id;
		    
	    		StringTokenizer	vt	= new StringTokenizer (fullVarList.toString());
	    		
	    		while(vt.hasMoreTokens())
	    		{
		    		String token = vt.nextToken();
		    		String newid = FileOp.getFileID(token);	    			
		    		if(newid.equals(id) && !norm.contains(token) && FileOp.isVariable(token))
		    		{
		    			norm.add(token);
		    		}
		    	}
	    	}
	    }
		
	    StringBuffer normalisedVars = new StringBuffer();
	    for(int n=0; n<norm.size(); n++)
	    {
	    	if(normalisedVars.length()>0)
	    	{
	    		normalisedVars.append(" ");
	    	}
	    	normalisedVars.append((String)norm.elementAt(n));
	    }
	    
	    logger.debug("Merge Variables: " + normalisedVars.toString());
	    
	    return normalisedVars.toString();
	  
	}
	
  
	/**
	* Creates a list of all files containing merge variables.
	*
	* @param	varlist		list of all variables to be merged
	*/
	
	private void storeFiles (String varlist)
		throws Exception
	{
		String token;
		String id;
		StringTokenizer t = new StringTokenizer (varlist);
		
	    while (t.hasMoreTokens())
	    {
	    	token = t.nextToken ();
	    	if (FileOp.isVariable (token))
	    	{
	    		id = FileOp.getFileID (token); 
	    		if(!fileList.contains(id))
	    		{			
	    			fileList.add(id); 	// add to file list
	    		}
	    	}
	    }
	}
	
	/**
	 * Adds all key variables to keyList
	 * 
	 * @param	keylist	List of key variables
	 */
	
	private void storeKeys (String keylist)
		throws Exception
	{
		String token;
		        
        StringTokenizer kt = new StringTokenizer (keylist);
        
	    while (kt.hasMoreTokens())
	    {
	    	token = kt.nextToken();
	    	keyList.add(FileOp.getVarName(token));
	    }	    	
	}
	   
	private String normaliseVariables (String varlist)
		throws Exception
	{
		String token;
		
		StringTokenizer kt = new StringTokenizer (varlist);
		StringBuffer newVarlist = new StringBuffer();
        
	    while (kt.hasMoreTokens())
	    {
	    	if (newVarlist.length() > 0)
	    		newVarlist.append (" ");  // separate with blanks
	    	
	    	token = kt.nextToken ();
	    	newVarlist.append (token);
	    }
	    
	    return newVarlist.toString();
	}
	   
	/** 
	 * Splits the variable list into its constituent ranges and the variables at the start of the ranges are
	 * added to rangeList.
	 * @param varlist variable list, possibly including ranges
	 */
	private void storeRanges (String varlist) {
		// could be null if no range variables specified
		if(varlist==null) {
			return;
		}
		String token = "";
		StringTokenizer t = new StringTokenizer (varlist); 
		while (t.hasMoreTokens())
		{
			String lastToken = token;
			token = t.nextToken();	
			if(token.equals(FileOp._separators [1]) && FileOp.isVariable(lastToken)) { // if token is the range separator
				rangeList.add(lastToken);
			}
		}
	}
	
	/**
	 * Converts the variable names in the list using the table of altered names
	 * @param varlist	List of variables
	 * @return	List of converted variables
	 */
	private String updateVariableNames (String varlist) throws Exception								
	{								
		return FileOp.convertVariables (varlist, this.varNamesTable, alphaDelimiter);
	}

	/**
	 * Handles the creation of the final merged file from all the constituent files
	 */
	private void createMerge (String keylist) throws Exception
	{
		  int varStart 	= 0;
		  int keyStart 	= 0;
		  int	step	= 1;
		  
		  String mergekeylist		= "";
		  String mergevarlist		= "";
		  String ActiveDataset 		= "";
		  String ExternalDataset 	= "";
		  String sid				= "";
		  
		  
		  // deduces merge variables 
		  String varlist = getMergeVariables(keylist);	
		  
		  // collapse the key list to single-blank separation
		  keylist = normaliseVariables(keylist);
		  
		  logger.debug("Full Variable list : " + varlist);
		  logger.debug("Full Key list : " + keylist);
		  
		  this.storeRanges(this.variableList);
		
		  this.storeFiles(varlist);
		  this.storeKeys(keylist);
		  
		  StringTokenizer vt = new StringTokenizer(varlist);
		  StringTokenizer kt = new StringTokenizer(keylist);
		  
		  // loop until all the variables and keys have been merged
		  while (true)
		  {
			    mergekeylist 	= "";
			    mergevarlist 	= "";
			    ExternalDataset = "";
			    ActiveDataset 	= "";
			    	    
			    varStart 		= 0;
			    keyStart		= 0;
		  
			    // For the files to be merged at this step, add the variables to the merging engine
			  	while (vt.hasMoreTokens())
			  	{
			  		String token	= vt.nextToken();

			  		// get the filename for this variable
			  		String fid		= fileUtils.getFileName (id, token);
	      
			  		// stop at the first variable from a third file
			  		if ((ActiveDataset == "" || ExternalDataset == "")
			  				|| (fid.equals(ActiveDataset) || fid.equals(ExternalDataset)))
			  		{
			  			if (ActiveDataset == "")
			  			{
			  				ActiveDataset = fid;
	            			
			  				//keep hold of one of the file ids
			  				if(!fid.startsWith("M"))
			  				{
			  					sid=FileOp.getFileID(token);
			  				}
			  				logger.debug("SourceFid: " + sid);
			  			}
			  			else if (ExternalDataset == "") 
			  			{
			  				if(!fid.equals(ActiveDataset))
			  				{
			  					ExternalDataset = fid;
			  				}
			  			}

	            		// add the variable
			  			if (mergevarlist.length() > 0)
			  				mergevarlist
	                  					+= " "; // separate with blanks
			    
			  			mergevarlist 	+= token;
	            		
			  			// move on to start of next data file
			  			varStart 		+= (token.length() + 1);
			  		}
			  		else
			  		{
			  			break;
			  		}
			  	}
		    
		  	// add all merge keys relating to the varset that is being merged
	        while (kt.hasMoreTokens())
	        {
	        	String token	= kt.nextToken();
	        	while(!isMergeKey(token))
	        	{
	        		if(kt.hasMoreTokens()) {
	        			keyStart += (token.length() + 1);
	        			token = kt.nextToken();
	        		} else {
	        			break;
	        		}
	        	}
	            
	        	String fid		= fileUtils.getFileName(id, token);
		        
	        	// don't include files or keys not specified in the variable list
	        	if (fid.equals(ActiveDataset) || fid.equals(ExternalDataset))
	        	{
	        		if (mergekeylist.length() > 0)
	        			mergekeylist
		                  += " "; // separate with blanks
		                    
	        		mergekeylist  	+= token;
	        		
	        		// move on to start of next data file
	        		keyStart	 	+= (token.length() + 1);
	        	}
	        	else 
	        	{
	        		break;
	        	}
	        }
		  		
		    logger.debug("Merge " + step + ":");
		    logger.debug("vars: [" + mergevarlist + "]");
			logger.debug("keys: [" + mergekeylist + "]");
		  		
		  	// create the xml merging script
	        String mergingScript 
	        			= createMergingScript (step++, mergevarlist, mergekeylist, (varStart >= varlist.length()), sid);
		    
		  	// run the merge engine
	        executeMerge (new String[] {TelnebexConfig.getMergerExe().getPath()}, mergingScript); 

		  	// remove the temporary file from the previous step		    
	        this.removeTempDataFile(step);
	          		  	
		  	// no more variables to be merged?
	        if (varStart >= varlist.length())
	        {	            		 
	        	// record the names of the renamed variables of the final merge
	        	getMergedVarList (mergevarlist, extSuffix);	
	        	
	        	// convert the variable lists using the altered names before returning them
          		this.variableList	= this.updateVariableNames (this.variableList);													
          		this.weights		= this.updateVariableNames (this.weights);													
          		this.condition		= this.updateVariableNames (this.condition);													
          		this.dependent		= this.updateVariableNames (this.dependent);												
          		this.independent	= this.updateVariableNames (this.independent);													
          		this.filter			= this.updateVariableNames (this.filter);													
          		this.reference		= this.updateVariableNames (this.reference);													
	        		          		
	        	return;
	        } // end of finishing merge
          
	        // not yet finished - construct updated variable and key lists to continue with  
	 // 		get varname list of merged variables (and add to the starting ends of the variable and key lists)
	        mergevarlist = getMergedVarList (mergevarlist, extSuffix);
	        
	        mergekeylist = getMergedVarList (mergekeylist, extSuffix);
	        
	        varlist = mergevarlist + " " + varlist.substring (varStart);
	        
	        keylist = mergekeylist + " " + keylist.substring (keyStart);
	        
			vt = new StringTokenizer (varlist);
			kt = new StringTokenizer (keylist);
		  }
	}

  
	/**
	* Creates the XML string for specifying merging script parameters  
	* @param step step during the merging process (starting from 1)
	* @param varlist list of all variables to be included in this merge (the 'active set')
	* @param keylist list of all keys to be included in this merge (the 'active set')
	* @param finalMerge flag to specify whether this merge is still intermediate or final
	*/
  
	private String createMergingScript (int step, String varlist, String keylist, boolean finalMerge, String sourceFid)
	  throws Exception
	{
	  // Create the XML for loading list of files being merged
	  return parseVarlist (step, varlist, keylist, finalMerge, sourceFid);
	}
	
	
/**
* Parses the full merge variable list to allow understanding of files and
* variables to be merged.
* 
* @param varlist		List of all variables, possibly covering more than one file
* @param keylist 		List of all keys, possibly covering more than one file
*/
  
  private String parseVarlist (int step, String varlist, String keylist, boolean finalMerge, String sourceFid)
    throws Exception
  {
  	String ActiveDataset  	= "";
  	String ExternalDataset	= "";
  	String OutputDataset  	= "";
  	String ActiveVars		= "";
  	String ExternalVars		= "";
  	String ActiveFid		= "";
  	String ExternalFid		= "";


  	String ActiveKeys		= ""; 
  	String ExternalKeys		= ""; 
  	String ActiveCarryKeys	= "";
  	String ExternalCarryKeys= "";
  	
  	String token			= "";
  	String key				= "";
  	
  	int ActiveKeyCount   	= 0;
  	int ExternalKeyCount 	= 0;
  
  	boolean active		 	= true;
  	boolean external		= false;

  	//List of selected variables
  	StringTokenizer st 		= new StringTokenizer (varlist);
  	Vector	ActiveList		= new Vector ();
  	Vector	ExternalList	= new Vector ();
  	Vector	KeyList			= new Vector ();
  	Vector	ActiveKeyList	= new Vector ();
  	Vector	ExternalKeyList	= new Vector ();

  	//get a list of variables for both datasets
  	while (st.hasMoreTokens())
  	{
	    token = st.nextToken ();
	    String fid = fileUtils.getFileName (id, token);
	    
    	//make sure it is in one of the 2 datasets
	    if (ActiveDataset != "" && ExternalDataset != "" && !(fid.equals (ActiveDataset) || fid.equals (ExternalDataset)))
	        logger.debug ("Error! Variable " + token + " not found in either active or external files.");

	    //make sure ActiveDataset and ExternalDataset are set
	    if (ActiveDataset == "")
	    {
	        ActiveDataset  	= fid;
	        ActiveFid		= FileOp.getFileID(token);
	    }
	    else if (ExternalDataset == "" && !fid.equals (ActiveDataset))
	    {
	        ExternalDataset = fid;
	        ExternalFid		= FileOp.getFileID(token);
	        external = true;
	        active = false;
	    }
	    
	    if(active){
	    	// build up the variable list (including any ranges)
	    	if(rangeList.contains(token)){
	    		
	    		String lastToken = token;
	    		
	    		if(st.hasMoreTokens()) {
	    			token = st.nextToken();
	    		} else {
	    			throw new Exception(ServerTranslation.translate (54));
	    		}
	    		
	    		// get clean varnames for type range name format
	    		ActiveVars 	+= "\n\t\t\t<VarNameRange First='" + FileOp.getVarName(lastToken) + "' Last='" + FileOp.getVarName(token) + "'/>";  
	    		ActiveList.add(lastToken);
	   		    ActiveList.add(token);
	    	} else {
	    		// get clean varname for type xml
	    		ActiveVars += "\n\t\t\t<VarName Name='" + FileOp.getVarName(token) + "'/>";
	    		ActiveList.add(token);
	    	}
	    	
	    } else if(external) {
	    	
	    	if(rangeList.contains(token)){
	    		
	    		String lastToken = token;
	    		
	    		if(st.hasMoreTokens()) {
	    			token = st.nextToken();
	    		} else {
	    			throw new Exception(ServerTranslation.translate (54));
	    		}
	    		
	    		ExternalVars += "\n\t\t\t<VarNameRange First='" + FileOp.getVarName(lastToken) + "' Last='" + FileOp.getVarName(token) + "'/>";
	    		ExternalList.add(lastToken);
	    		ExternalList.add(token);
	    	} else {
	    		ExternalVars += "\n\t\t\t<VarName Name='" + FileOp.getVarName(token) + "'/>";
	    		ExternalList.add(token); 
	    	}
	    }
  	}

  	external = false;
  	active = false;

  	//Parse the keys
  	String kid;
  	st = new StringTokenizer (keylist);

  	logger.debug("ActiveDataset=" + ActiveDataset);
  	logger.debug("ExternalDataset=" + ExternalDataset);

  	//get a list of keys for both datasets
  	while (st.hasMoreTokens())
  	{
  		token = st.nextToken ();
  		String fid = fileUtils.getFileName (id, token);
  		if (fid.equals (ActiveDataset))
  		{
  			active = true;
  			external = false;
  			kid = FileOp.setExtension (token, fileUtils.getDataFileID (ExternalDataset));
  		}
  		else if (fid.equals (ExternalDataset))
  		{
  			external = true;
  			active = false;
  			kid = FileOp.setExtension (token, fileUtils.getDataFileID (ActiveDataset));
  		}
  		else
  		{
  			active = false;
  			external = false;
  			logger.debug ("Error! Key variable " + token + " not found in either active or external files.");
  			kid = "";
  		}
		
  		//check if the key exists in both files, which it must do
  		if ((" " + keylist + " ").indexOf (" " + kid + " ") >= 0)
  		{
  			if (active)
  			{
  				ActiveKeys += "\n\t\t\t<VarName Name='" + FileOp.getVarName (token) + "'/>";
  				ActiveKeyCount++;
  				ActiveKeyList.add(token);
  			}
  			else if (external)
  			{
  				ExternalKeys += "\n\t\t\t<VarName Name='" + FileOp.getVarName (token) + "'/>";
  				ExternalKeyCount++;
  				ExternalKeyList.add(token);
  			}
  		}
	}
  
	st = new StringTokenizer (keylist);
  
	//search the keys to see which ones are <b>not</b> already in the other file
	while (st.hasMoreTokens())
	{
	    token = st.nextToken ();
	    String fid = fileUtils.getFileName (id, token);
	    if (fid.equals (ActiveDataset))
	    {
	        active   = true;
	        external = false;
	    }
	    else if (fid.equals (ExternalDataset))
	    {
	        external = true;
	        active   = false;
	    }
	    else
	    {
	        active   = false;
	        external = false;
	        logger.debug ("Error! Key variable " + token + " not found in either active or external files.");
	    }
	    if (active)
	    {
	        key = "\n\t\t\t<VarName Name='" + FileOp.getVarName (token) + "'/>";
	        if (ExternalKeys.indexOf (key) < 0 && ActiveVars.indexOf (key) < 0)
	        {
	            ActiveCarryKeys += key;
	            KeyList.add(token);
	        }
	    }
	    else if (external)
	    {
	        key = "\n\t\t\t<VarName Name='" + FileOp.getVarName (token) + "'/>";
	        if (ActiveKeys.indexOf (key) < 0 && ExternalVars.indexOf (key) < 0)
	        {
	            ExternalCarryKeys += key;
	            KeyList.add(token);
	        }
	    }
	}
  
	//Create the temporary filename for the output
	OutputDataset = this.createTempFileName (step);

	//choose which set of keys to use
	String Keys = ""; 
	if (ActiveKeyCount <= ExternalKeyCount)
	{
		Keys = ActiveKeys;
		
		//add to Key List
		for(int x=0; x<ActiveKeyList.size(); x++){
			KeyList.add(ActiveKeyList.elementAt(x));
		}
	}
	else
	{
		Keys = ExternalKeys;
		
		//add to Key List
		for(int x=0; x<ExternalKeyList.size(); x++){
			KeyList.add(ExternalKeyList.elementAt(x));
		}
	}
	
	return createMergingScript (step, ActiveFid, sourceFid, ExternalFid, OutputDataset, ActiveVars, ExternalVars, Keys, ActiveCarryKeys, ExternalCarryKeys, ActiveList, ExternalList, KeyList);
    
  }

  
/**
* Creates the XML document for specifying merging script parameters
*/

	private String createMergingScript (int step, String ActiveFid, String sourceFid, String ExternalFid, String OutputDataset,
										String ActiveVars, String ExternalVars, String Keys, String ActiveCarryKeys, String ExternalCarryKeys, Vector ActiveList, Vector ExternalList, Vector keyList)
		throws Exception
	{
		String ActiveDataset 	= fileUtils.makeShortFileName (id, ActiveFid);
		String ExternalDataset 	= fileUtils.makeShortFileName (id, ExternalFid);
	
		if (step > 1)
		// active file is a temp file written in the previous merge step
		{
			this.activeDataset	= this.getTempDataFile (ActiveDataset, this.activeDirectory);
		}
		else  // active file source is from DDIcat file
		{
			this.activeDataset	= TelnebexConfig.getDataFile(ActiveDataset).getCanonicalPath();
		}
		logger.debug("activeDataset=" + TelnebexConfig.getDataFile(ActiveDataset));
		
		this.externalDataset= TelnebexConfig.getDataFile(ExternalDataset).getCanonicalPath();
		this.outputDataset	= this.getTempDataFile (OutputDataset, this.outputDirectory);
	
		// test for clashes and set suffix and list of matched variables
		this.activeCarryKeys	= ActiveCarryKeys;
		this.externalCarryKeys	= ExternalCarryKeys;
		this.extSuffix = getExtSuffix(ActiveFid, sourceFid, ExternalFid, ActiveList, ExternalList, keyList, ActiveCarryKeys, ExternalCarryKeys);
		ActiveCarryKeys 	= this.activeCarryKeys;
		ExternalCarryKeys	= this.externalCarryKeys;
	
		// custom XML creation
		String MergingScript = "<?xml version='1.0'?>\n" + "<MatchParams Version=\""
								+ _version + "\">\n" + "\t<ActiveDataset Name='" + this.activeDataset
	                            + "'/>\n" + "\t<ExternalDataset Name='" + this.externalDataset + "' Suffix='" + this.extSuffix
	                            + "'/>\n" + "\t<OutputDataset Name='" + this.outputDataset + "'/>\n" + "\t<SelectedVars>\n"
	                            + "\t\t<SelectedVarsActive>" + ActiveVars + "\n\t\t</SelectedVarsActive>\n"
	                            + "\t\t<SelectedVarsExternal>" + ExternalVars + "\n\t\t</SelectedVarsExternal>\n" 
	                            + "\t</SelectedVars>\n" + "\t<Keys>\n" + "\t\t<ActiveKeys>" + Keys
	                            + "\n\t\t</ActiveKeys>\n" + "\t\t<ExternalKeys>" + Keys + "\n\t\t</ExternalKeys>\n" 
	                            + "\t</Keys>\n";
	
	    // add carry keys, if any
	    if ((ActiveCarryKeys + ExternalCarryKeys).length() > 0)
	    {
	    	MergingScript += "\t<CarryKeys>\n";
	    	if (ActiveCarryKeys.length() > 0)
	    	{
	    		MergingScript += "\t\t<ActiveCarryKeys>" + ActiveCarryKeys
	                             + "\n\t\t</ActiveCarryKeys>\n";
	    	}
	    	if (ExternalCarryKeys.length() > 0)
	    	{
	    		MergingScript += "\t\t<ExternalCarryKeys>" + ExternalCarryKeys
	                             + "\n\t\t</ExternalCarryKeys>\n";
	    	}
	    	MergingScript += "\t</CarryKeys>\n";
	    }
	
	    // complete xml document tree
	    MergingScript += "</MatchParams>\n";
	    return MergingScript;
	}
	
	/**
	 * Expands a range of variables into a full list of all the variables represented by
	 * the range, in order of their position in the study.
	 * 
	 * @param StartName start variable of the range
	 * @param EndName end variable of the range
	 * @param ActiveFid file ID to look the variables up in, or null to use the file of StartName
	 * @return All variables that comprise the range
	 * @throws Exception
	 */
	private String expandRange(String StartName, String EndName, String ActiveFid)  throws Exception {
		
		StringBuffer varlist = new StringBuffer();
		
		String fid = ActiveFid != null ? ActiveFid : FileOp.getFileID(StartName);
		
		int start	= getVariableByName(getOriginalVariableName(StartName), fid).getPosition();
		int end	= getVariableByName(getOriginalVariableName(EndName), fid).getPosition();
		if(start>end) {
			int swap = start;
			start = end;
			end = swap;
			logger.debug("Swapping variable positions: " + end + "-" + start + " to " + start + "-" + end);
		}
		
		Query query = CatalogBean.newQuery("GET Variable WHERE Variable.position >= " + start + " AND Variable.position <= " + end 
				+ " AND Variable.studyId == '" + getID() + "' ORDER BY ASCENDING Variable.position");
		
		// execute query on study
		Enumeration vars = query.execute(TelnebexProperties.getJdbcDataSource()).elements();
				
		while(vars.hasMoreElements()) {
			VariableLocal variable = (VariableLocal)NEOOMBean.getBean ("java:/comp/env/ejb/fVariable", (String) vars.nextElement());
			varlist.append(variable.getName());
			if(vars.hasMoreElements()) {
				varlist.append(" ");
			}
		}
		
		return varlist.toString();
		
	}
		
	/**
	 * Returns a variable bean for a study file, looked up from the supplied variable name
	 * and file ID
	 * @param name name of the variable
	 * @param fid file ID
	 * @return variable bean, or null if none is found
	 * @throws Exception
	 */
	private VariableLocal getVariableByName(String name, String fid) throws Exception {
		
		// get variable object for variable in file specified - file spec. not added if deriveds
		String datafileExpr = !FileOp._fderivedID.equals(fid) ? " AND Datafile.ddiDatafileID == '" + fid + "' " : " ";
	
		Query query = CatalogBean.newQuery ("GET Variable WHERE Variable.name == '" + name + "'" + datafileExpr + "AND Variable.studyId == '" 
											+ getID() + "'");

		
		// execute query on study
		Enumeration vars = query.execute(TelnebexProperties.getJdbcDataSource()).elements();
		
		if(vars.hasMoreElements()) {
			return (VariableLocal)NEOOMBean.getBean ("java:/comp/env/ejb/fVariable", (String) vars.nextElement());
		} else {
			return null;
		}
				
	}
	
	/**
	 * Creates list of variables in actual merged file
	 * @param varlist List of variables
	 * @param extSuffix External suffix
	 * @return List of variables in actual merged file
	 */
	private String getMergedVarList (String varlist, String extSuffix) {

	    String mergedVarList 	= "";
	    String mergedVar		= "";
	    String token 			= "";
	    String compareList		= "";

	    //Get a list of variables in the merged file
	    StringTokenizer st = new StringTokenizer (varlist);

	    while (st.hasMoreTokens())
	    {
	    	token = st.nextToken ();
	    	mergedVar = getMergedVarName(token, extSuffix);
	    	if (compareList.indexOf("<" + mergedVar + ">") < 0)
	    	{
	    		if (mergedVarList.length() > 0)
	    			mergedVarList += " ";
	    		
	    		mergedVarList += mergedVar; // no clash
	    		compareList   += "<" + mergedVar + ">";
	    	}
	    }

	    return mergedVarList;	
  	}
	  
  
	/**
	* Converts a variable name from the format in the repository to the
	* format used in the merge file after it is merged. A merged file has
	* all its active dataset variables followed by the variables from an
	* external dataset. All variables from the external dataset must have a
	* common suffix, chosen to ensure that they do not clash with any of the
	* active dataset's variable names.
	*
	* @param	var			the variable name, including its file ID
	* @param	extSuffix	the suffix to append to all non-key variables in the external dataset
	*
	* @return	merged variable name followed by the short name of the output file
	*/
  	
	private String getMergedVarName (String var, String extSuffix)
	{	
		String mergeVarName;
		fileUtils.getFileName(id,var);
	    String varName = FileOp.getVarName(var);
  		
  		//if it's not a key and it belongs to the external dataset
  		if ((!isKey (var)) && isExternal (var))
  			mergeVarName = varName + extSuffix; // default merged variable includes suffix
  		else
  			mergeVarName = varName;
  		
  		if (!mergeVarName.equals (varName))
  		{
  			this.varNamesTable.put (var, (mergeVarName));
  		}
  		
  		//if the token appears in the rangeList
  		int index;
		if((index = this.rangeList.indexOf(var))>=0) {
	  		// change name of current var to new name
			this.rangeList.setElementAt(mergeVarName + "." + FileOp.getShortFileName(this.outputDataset), index);
		}
  		
  		return mergeVarName + "." + FileOp.getShortFileName(this.outputDataset);
  	}
  
	/**
	 * Returns original name for a variable that has had its name changed during the merge
	 * @param variable Original variable
	 * @return Original variable name
	 * @throws Exception
	 */
	private String getOriginalVariableName(String variable) throws Exception {
		
		Enumeration alters = this.varNamesTable.keys();
		while(alters.hasMoreElements()) {
			String var = (String)alters.nextElement();
			String altered = (String)this.varNamesTable.get(var);
			if(altered.equals(FileOp.getVarName(variable))) {
				return FileOp.getVarName(var);
			}
		}
		
		return FileOp.getVarName(variable);
	}
	
  
	/**
	* Executes the requested merging operations
	*/
  
	private void executeMerge (String [] command, String script) throws Exception
	{
		// create a command executor to run the merging exe
		this.cmdExecutor = new CommandExecutor();
		
		try {
			this.cmdExecutor.executeConsole(command, script);
		} catch (Exception e)	{
			logger.error (e, e);
		}
		
		// check the exit code
		int exitValue = this.cmdExecutor.getExitCode();
		
		if (exitValue != 0)
		{
			logger.debug ("Merging engine returned exit code: " + exitValue);
			
			switch (exitValue)
			{ 	//	TO DO: translate and interpret other exit codes
				default:
				{	String e = ServerTranslation.translate (55);
					throw new Exception (e);
				}
			}
		}
	}
	
	/**
	 * Creates temporary directory for output of merge
	 * @param step merging step
	 * @return name of the output file for this step
	 * @throws Exception
	 */
	private String createTempFileName (int step) throws Exception
	{
	    String tid = "";
	
	    //Create a new temporary directory to store the file
	    try
	    {
	    	File tmpFile  =  File.createTempFile ("merge", "", TelnebexConfig.getWebAccessibleTempDir ());
	    	
	    	tmpFile.delete();
	    	
	    	String tmp = tmpFile.getName ();
	    	String mergeDir = TelnebexConfig.getTemporaryDir().getPath() + File.separator + tmp;
	    	
	    	mergeDir = (new File(mergeDir)).getCanonicalPath();
	    	
	    	logger.debug ("mergeDir=" + mergeDir);
	
	        //Set the active directory and output directory
	    	this.activeDirectory = this.outputDirectory;
	    	this.outputDirectory = tmp;
	
	    	File dir = new File (mergeDir);
	    	
	    	dir.delete ();
	    	
	    	if (!dir.exists ())
	    	{
	            if (!dir.mkdir ())
	            	throw new Exception (ServerTranslation.translate (56)+ " " + mergeDir);
	            
	            while (!dir.exists ())
	            	Thread.yield ();
	    	}
	    	
	    	tid = "M" + step;
	    }
	    catch (Exception e)
	    {
	    	logger.error (e, e);
	    	throw new Exception (ServerTranslation.translate (57));
	    }
	
	    return tid;
	}

	/**
	* Returns the full path of the temp data file
	*
	* @param fileName	the data file id
	*
	* @return	file path
	*/

	private String getTempDataFile (String fileName, String tempDir)
	{
		return TelnebexConfig.getTemporaryDir().getPath() + File.separator + tempDir + File.separator
								+ fileName + ".NSDstat";
	}



	/**
	* Removes all data files created as intermediates in the merging process.
	*
	* @param step				the merging step to remove the intermediate
	*/

	private void removeTempDataFile (int step)
        throws Exception
	{		
		// remove the active file and directory
		if (step > 2)
	        // from step 2 onwards the active file is a previously generated temp file
	    	FileOp.remove (TelnebexConfig.getTemporaryDir().getPath() + File.separator + this.activeDirectory);
	}
  
	private boolean isKey(String token)
	{
	  if (this.keyList.contains(FileOp.getVarName(token)))
	    return true;
	  else
	    return false;
	}
	
	private boolean isMergeKey(String token) 
		throws Exception {
			
			//True for merge files
			if(FileOp.getFileID(token).indexOf("M")==0) {
				return true;
			}
			
			if(this.fileList.contains(FileOp.getFileID(token))) {
				return true;
			} else {
				return false;
			}
	}
	
	private boolean isExternal(String token)
	{
	  if (fileUtils.getFileName (this.id, token).equals (FileOp.getShortFileName(this.externalDataset)))
	    return true;
	  else
	    return false;
	}
  
  	private String getID() 
  	{
  		return this.id;
  	}
  
	/**
	* Figures out if there will be a clash between any pairs of variable names in the two
	* final merged datafiles and selects a suffix accordingly.
	*/
  	
  	private String getExtSuffix (String ActiveFid, String sourceFid, String ExternalFid, Vector ActiveList, Vector ExternalList, Vector KeyList, String ActiveCarryKeys, String ExternalCarryKeys)	
	    throws Exception
  	{
  		String varName;
  		String token;
  		int x;
  		
  		// deal with ranges
  		Vector CutCarryKeys = new Vector();
  		
  		// active list
  		int size = ActiveList.size();
  		for(x=0; x<size; x++){
  			String StartName = (String)ActiveList.elementAt(x);
  	  		if(this.rangeList.contains(StartName)){
  	  			if(x<ActiveList.size()-1) {
  	  				String EndName = (String)ActiveList.elementAt(x+1);
  	  				if(!FileOp.getFileID(StartName).equals(FileOp.getFileID(EndName))) {
  	  					Object[] params = {StartName + " - " + EndName};
  	  					throw new Exception(ServerTranslation.translate (58, params));
  	  				} else {
  	  					logger.debug("Active range: " + StartName + "-" + EndName);
  	  					// expand the range
  	  					String varList = expandRange(StartName, EndName, sourceFid);
  	  					StringTokenizer t = new StringTokenizer(varList);
  	  					while(t.hasMoreTokens()) {
  	  						token = t.nextToken();
  	  						String var = token + "." + ActiveFid;
  	  						
  	  						// check if any of range variables are carry keys, if so remove from the keys
  	  						String selection = "\n\t\t\t<VarName Name='" + token + "'/>";
  	  						int pos1 = this.activeCarryKeys.indexOf(selection);
  	  						if(pos1>=0) {
  	  							int pos2 = pos1 + selection.length();
  	  							this.activeCarryKeys = this.activeCarryKeys.substring(0, pos1) + this.activeCarryKeys.substring(pos2);
  	  							CutCarryKeys.add(token);
  	  							logger.debug("Removed active carry key: " + var);
  	  						}
  	  						
  	  						ActiveList.add(var);
  	  					}
  	  				}
  	  			}
  	  		}
  		}
  		
  		// external list
  		size = ExternalList.size();
  		for(x=0; x<size; x++){
  			String StartName = (String)ExternalList.elementAt(x);
  	  		if(this.rangeList.contains(StartName)){
  	  			if(x<ExternalList.size()-1) {
  	  				String EndName = (String)ExternalList.elementAt(x+1);
  	  				logger.debug("External range: " + StartName + "-" + EndName);
  	  				// expand the range
  	  				String varList = expandRange(StartName, EndName, null);
  	  				StringTokenizer t = new StringTokenizer(varList);
  	  				while(t.hasMoreTokens()) {
  	  					token = t.nextToken();
  	  					String var = token + "." + ActiveFid;
  	  						
  	  					// check if any of range variables are carry keys, if so remove from the keys
  	  					String selection = "\n\t\t\t<VarName Name='" + token + "'/>";
  	  					int pos1 = this.externalCarryKeys.indexOf(selection);
  	  					if(pos1>=0) {
  	  						int pos2 = pos1 + selection.length();
  	  						this.externalCarryKeys = this.externalCarryKeys.substring(0, pos1) + this.externalCarryKeys.substring(pos2);
  	  						CutCarryKeys.add(token);
  	  						logger.debug("Removed external carry key: " + var);
  	  					}
  	  						
  	  					ExternalList.add(var);
  	  				}
  	  			}
  	  		}
  	  	}
  		
  		Vector CheckList = new Vector();
  		// add all active varnames to the check list
  		for(x=0; x<ActiveList.size(); x++){
  			CheckList.add(FileOp.getVarName((String)ActiveList.elementAt(x)));
  		}
  		// add all key varnames to the check list
  		for(x=0; x<KeyList.size(); x++){
  			CheckList.add(FileOp.getVarName((String)KeyList.elementAt(x)));
  		}
  		
  		int idNum = 47; // first clash moves the suffix to '0'
  		char id = ' ';
  		boolean unique = false;
  		
  		Vector ShortKeyList = new Vector();
  		// leave out keys that were cut from the carry keys
  		String key;
  		for(x=0; x<KeyList.size(); x++){
  			key = FileOp.getVarName((String)KeyList.elementAt(x)).trim();
  			if(!CutCarryKeys.contains(key)) {
  				ShortKeyList.add(key); 
  			}
  		}
  		
  		while (!unique){
  			unique = true;
  			for(x=0; x<ExternalList.size(); x++){
  				token = (String)ExternalList.elementAt(x);
  				varName = (FileOp.getVarName(token) + id).trim();
  				if((idNum==47 && CheckList.contains(varName) && !ShortKeyList.contains(varName)) || (idNum>47 && CheckList.contains(varName))) { //test against name for carried keys
  					logger.debug("Found clash!: " + token + ":(" + varName + ")");
  					idNum++;
  					if(idNum==58) { // jump past the digits
  						idNum = 64;
  					} else if (idNum>90) {
  						Object[] params = {(String)ExternalList.elementAt(x)};
  						throw new Exception(ServerTranslation.translate (52, params));
  					}
  					
  					id = (char)idNum;
  					logger.debug("Incrementing variable suffix to: " + id);
  					unique = false;
  					break;
  				}
  			}
  		}
  		return ((id + "").trim());

  	}
  	
  	/**
  	* Sets LANGuage code of alphabet used for translations
  	* @param alphaDelimiter LANGuage code
  	*/
  	
  	public void setAlphaDelimiter(String alphaDelimiter) {
  		this.alphaDelimiter = alphaDelimiter;
  	}

	/**
	* Formats and composes parameters for the merging engine
	* @param keylist		list of key variables
	* @param varlist		list of primary variables
	* @param weights		list of weight variables
	* @param condition		list of condition variables
	* @param dependent		list of dependent variables
	* @param independent	list of independent variables
	* @param filter			list of filter variables
	* @param reference		list of reference variables
	*/
  	
	public void runMerge (String keylist, String varlist, String weights, String condition, String dependent, String independent, String filter, String reference) throws Exception
	{
	  this.variableList	= varlist;
	  this.weights		= weights;
	  this.condition	= condition;
	  this.dependent	= dependent;
	  this.independent	= independent;
	  this.filter		= filter;
	  this.reference 	= reference;
	  	  
	    //Validate the parameters
	    if (StringUtils.isWhitespace(keylist)) throw new Exception (ServerTranslation.translate (53));
	    
	    logger.debug("Keys: " + keylist);
	    if(varlist!=null){logger.debug("Variables: " + varlist);}
	    if(dependent!=null){logger.debug("Dependent: " + dependent);}
	    if(independent!=null){logger.debug("Independent: " + independent);}
	    if(condition!=null){logger.debug("Condition: " + condition);}
	    if(weights!=null){logger.debug("Weights: " + weights);}
	    if(filter!=null){logger.debug("Filter: " + filter);}
	    if(reference!=null){logger.debug("Reference: " + reference);}
	    
	  	//Run the Merge
	  	this.createMerge (keylist);
	}

	/**
	* Formats and composes parameters for the merging engine
	* @param keylist		list of key variables
	* @param varlist		list of primary variables
	* @param condition		list of condition variables
	* @param reference		list of reference variables
	*/
	
	public void runMerge (String keylist, String varlist, String condition, String reference) throws Exception {
	  this.runMerge(keylist, varlist, null, condition, null, null, null, reference);
	}
  
	/**
	* Returns the datafile created by the merging operation.
	*
	* @return	the full path of the merged data file
	*/
  
	public String getDatafile ()
	{
		return this.outputDataset;
	}
	
	/**
	 * Returns list of processed variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all variables to be merged from all files specified
	 */
	public String getVariables() {
		return this.variableList;
	}
	
	/**
	 * Returns list of processed weights variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all weights variables to be merged from all files specified
	 */
	public String getWeights() {
		return this.weights;
	}
	
	/**
	 * Returns list of processed condition variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all condition variables to be merged from all files specified
	 */
	public String getCondition() {
		return this.condition;
	}
	
	/**
	 * Returns list of processed dependent variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all dependent variables to be merged from all files specified
	 */
	public String getDependent() {
		return this.dependent;
	}
	
	/**
	 * Returns list of processed independent variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all independent variables to be merged from all files specified
	 */
	public String getIndependent() {
		return this.independent;
	}
	
	/**
	 * Returns list of processed filter variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all filter variables to be merged from all files specified
	 */
	public String getFilter() {
		return this.filter;
	}
	
	/**
	 * Returns list of processed reference variable names (after the merge has converted
	 * any renamed variables)
	 * @return List of all reference variables to be merged from all files specified
	 */
	public String getReference() {
		return this.reference;
	}
	
	/**
	 * Returns an XML fragment with any altered variable names in the input <code>input</code> that were
	 * renamed during the merge operation changed back to their original names
	 * @param input XML fragment containing variables with possibly altered names
	 * @return XML fragment with original variable names restored (where appropriate) 
	 * @throws Exception
	 */
	public String restoreVariableNames(String input) throws Exception {
		if(input == null) {
			return null;
		}
		
		String output = input;
		Enumeration alters = this.varNamesTable.keys();
		while(alters.hasMoreElements()) {
			String var = (String)alters.nextElement();
			String original = FileOp.getVarName(var);
			String altered = (String)this.varNamesTable.get(var);
			String fid = FileOp.getFileID(var);
			output = output.replaceAll(" name=\"" + altered + "\"", " name=\"" + original + "\" file=\"" + fid + "\"");
		}
			
		return output;
	}
	
	/**
	 * Returns an XML fragment with any original variable names in the input
	 * <code>input</code> that were renamed during the merge 
	 * operation changed to their altered names.
	 * @param input XML fragment containing variables with possibly original names
	 * @return XML fragment with altered variable names
	 * @throws Exception
	 */
	public String alterVariableNames(String input) throws Exception {
		if(input == null) {
			return null;
		}
		
		String output = input;
		Enumeration alters = this.varNamesTable.keys();
		while(alters.hasMoreElements()) {
			String var = (String)alters.nextElement();
			String original = FileOp.getVarName(var);
			String altered = (String)this.varNamesTable.get(var);
			String fid = FileOp.getFileID(var);
			output = output.replaceAll(" name='" + original + "." + fid + "'", " name='" + altered + "'");
		}
		return output;
	}
}
