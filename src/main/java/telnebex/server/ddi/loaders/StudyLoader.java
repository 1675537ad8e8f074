/*
 * Builds the root Study row for a codeBook element. It resets the shared per-document state that
 * the other loaders fill and read: group maps, the variable ID map, the key variable list and the
 * default section flag. The study ID comes from the codeBook ID attribute, or from the citation
 * IDNo text when the row's ID is still null or empty. Either way the ID must parse as a URL; a
 * failure is recorded on the LoadControl and rethrown. At end the study key goes to the database
 * adaptor, and the row is inserted only when loadStudy is set.
 */
package telnebex.server.ddi.loaders;

import java.util.Hashtable;
import java.util.Vector;

import telnebex.api.utils.StringUtils;
import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;
import telnebex.server.ddi.LoadControl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The loader should be initialised with new instances for each new DDI document.
 */
public class StudyLoader extends DDILoader {

    LoadControl loadControl;
    
    private final boolean addCreationDate;


	private static Log logger = LogFactory.getLog(StudyLoader.class);
        	

    /**
     * The StudyLoader
     * @param loadControl 
     */
    public StudyLoader(LoadControl loadControl, boolean addCreationDate) {
        this.loadControl = loadControl;
        this.addCreationDate = addCreationDate;
        beanname = "Study";
        setEndTag("<codeBook>");
        setStartTag("<codeBook>");
    }

    public void start() throws Exception {
      study = getRow("");
       
        sep = " ";
        // These tables live in inherited fields and are recreated on each start, so nothing from a
        // previous document leaks into the next.
        grpIDs = new Hashtable();
	grpPos = new Hashtable();
        varIDs = new Hashtable();
        keyVars = new Vector();
        defaultSection = false;
         if (addCreationDate) {
        	study.setProperty("creationDate",  TelnebexUtils.getCreationDate());
         }
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        if ("<codeBook>".equals(ddinode.path)) {
            // extract the study ID
            String id = ddinode.getAttribute("ID");
            if (id != null && !id.equals("")) {
            	parseID(id);
            	logger.debug("---> Loading Study " + id);
            }
            // sep is cleared only while the codeBook node itself is copied, and restored to a
            // space for all later nodes.
            sep = "";          
            setProperty(study, dbnode, ddinode);
            sep = " ";
    } else if ("<codeBook><stdyDscr><citation><titlStmt><IDNo>".equals(ddinode.path)){
    		String id = ddinode.getText().trim();
	    	// Checked as "".equals first, so a null ID does not throw and still counts as unset.
	    	if ("".equals(study.getProperty("ID")) || (study.getProperty("ID")==null)) {
	    		logger.debug("---> Loading Study " + id);
	    		study.setProperty("ID", id);
	    	}    	
	    	// Parses whatever ID the row now holds, which may be the codeBook ID rather than this
	    	// IDNo text.
	    	parseID(study.getProperty("ID").toString());
	    	// stdyID always takes the IDNo text, even when ID came from the codeBook attribute.
	    	study.setProperty("stdyID", id);
        } else {
        	         
            setProperty(study, dbnode, ddinode);            
        }
    }
    
    /**
     * Checks that the study ID is a valid URL/URI.
     * The URL will form the PK for the Study
     * 
     * @param id
     * @throws Exception
     */
    public void parseID(String id) throws Exception {
    	try {
	    	StringUtils.parseURL("Study ID", id);
	    } catch ( Exception e) {
	    	// The message is kept on the LoadControl before the exception is rethrown, so add
	    	// fails too.
	    	loadControl.setError(e.getMessage());
	    	logger.error(e,e);
	    	throw e;
	    }
    }    
    
    public void end() throws DDIException {    
        // Runs whether or not the study row itself is inserted.
        dbAdaptor.setStudyID(study.getID());
        if (loadStudy) {
            insert(study);
        }
    }
}
