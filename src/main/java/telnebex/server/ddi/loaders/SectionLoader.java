package telnebex.server.ddi.loaders;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchema;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;
import telnebex.server.ddi.Row;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads each varGrp as a Section row and writes SectionVariable links for its var list. It records
 * child groups in grpIDs and grpPos for postProcessing.
 */
public class SectionLoader extends DDILoader {
    
    
    /**
     * Starts at 1. Position "0" is taken by the default section created in VariableLoader.
     */
    int positionCounter = 1;

	private static Log logger = LogFactory.getLog(MeasureLoader.class);
	
	
    public SectionLoader() {
        // This loader loads variable groups as sections                
        beanname = "Section";
        setEndTag("<codeBook><dataDscr><varGrp>");
        setStartTag("<codeBook><dataDscr><varGrp>");
    }   

    public void start() throws Exception {                                                
        section = getRow("");
        section.setProperty("study", study);
        section.setProperty("creationDate", TelnebexUtils.getCreationDate());        
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {       
        // if we have a variable group set the variable ids
        
         if (ddinode.path.equals("<codeBook><dataDscr><varGrp>")) {
            
            // set the id of the section
            section.setProperty("ID", mkID(ddinode.getAttribute("ID")));
          
            
            // if this section is already in grpPos use the position number      
		 Integer position = (Integer) grpPos.get(ddinode.getAttribute("ID"));
		  // A group already listed in an earlier varGrp attribute reuses the position reserved
		  // there. Example: VG1 with varGrp="VG2 VG3" takes 1 and reserves 2 and 3, so VG2 later
		  // reads 2 from grpPos.
		  if (position != null) {
	          section.setProperty("position", "" + position);
	      }
            // otherwise set the position to the current positioncounter
		  else {
		  	
			  section.setProperty("position", "" + positionCounter++);
          }
            
            
            // Variables are only linked when the var attribute is present. A group with only child
            // groups gets no SectionVariable rows.
            if (ddinode.getAttribute("var") != null) {
                // Better to do this here than on end
                // and this way we only look at the nodes once
                // the track down the variables in the section.                
	      	  fillPositionInVariableGroupMap(ddinode);
	      	  

                
                // One SectionVariable row per token. Recording mkID(token) in varsInSection keeps
                // that variable out of the default section in VariableLoader.end.
                StringTokenizer listvars = new StringTokenizer(ddinode.getAttribute("var"), " ");
                while (listvars.hasMoreTokens()) {
                    String varToken = listvars.nextToken();
                    // add the section variable for this section
                    Row r = new Row("");
                    r.setProperty("sectionID", section.getProperty("ID"));
                    r.setProperty("variableID", mkID(varToken));
                    dbAdaptor.insert(DBSchema.getSchema().getTable("SectionVariable"), r);
                    // keep track of variable ids
		     varsInSection.add(mkID(varToken));
		      
		      
                }
            }

            // Each child token is mapped to this group's raw ID. Only tokens containing "VG"
            // reserve a position.
            if (ddinode.getAttribute("varGrp") != null) {
                // defer tracking children of varGroups
                StringTokenizer childGroups = new StringTokenizer(ddinode.getAttribute("varGrp"), " ");
                while (childGroups.hasMoreTokens()) {                        
                    String token = childGroups.nextToken();                        
                    grpIDs.put(token, ddinode.getAttribute("ID"));   
                       
                    // only increase the position if we see a new varGroup              
                 if (token.indexOf("VG") != -1) {
                        grpPos.put(token, new Integer(positionCounter++));
                    }

                }
            }
        }
        setProperty(section, dbnode, ddinode); 
        

    }
    
    
    /**
     * Records each variable's 1-based place in this group's var list: "V3 V1" gives V3→1 and V1→2.
     * The map is created once and shared, so a variable listed in several groups keeps the place
     * from the last group seen.
     */
    private void fillPositionInVariableGroupMap(DDINode ddinode) {
	// fill the variable group map for each section
  	
  	// start position in variable group
  int i = 1;
  
  // create the hashmap if is does not exist yet
  
  if ( positionInVariableGroupMap == null){ 
  	 
  	positionInVariableGroupMap = new HashMap();
  	
  }
  
  StringTokenizer listvars = new StringTokenizer(ddinode.getAttribute("var"), " ");
  
  while (listvars.hasMoreTokens()) {
      String varToken = listvars.nextToken();
      positionInVariableGroupMap.put(varToken,i++);
	 
  } 

}

    public void end() throws Exception {       
        insert(section);
        return;
    }

    
    // allows inheritance of variable groups

    public void postProcessing() {
        // spin through grpIDs and make sure to assign sectionIDs correctly
        Enumeration e = grpIDs.keys();
        // Must run after every varGrp has been inserted, because each child group's row is
        // reloaded here and saved with sectionID pointing at its parent section.
        while (e.hasMoreElements()) {          
            
            String s = (String) e.nextElement();
            // only varGroups
            if (s.indexOf("VG") != -1) {
                String sectionId = (String) grpIDs.get(s);
                Row r = null;
                // A failed load is logged and this group is skipped.
                try {
                    // load the row using mkid of the varGrp
                    r = dbAdaptor.load(getTable(), mkID(s));                    
                } catch (Exception ex) {
                    logger.debug("error loading row (ID=" + mkID(s) + ")");
                    logger.debug(ex.toString());
                    continue;
                    
                }

                // assign the sectionid,
                // should really fetch the section to make sure it in the
                // correct study, using :
                // select sectionid from (section = varGrpId and varGrpStudiyId
                // = section.Study))?
                r.setProperty("sectionID", mkID(sectionId));
                r.setProperty("studyID", "");
                
                try {
                    dbAdaptor.save(DBSchema.getSchema().getTable("SectionEJB"), r);
                } catch (Exception ex) {
                    logger.debug("can't reinsert row into db");
                    logger.error(ex);
                    
                }
            }
        }

    }


}
