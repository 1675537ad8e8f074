package telnebex.server.ddi.loaders;

import java.util.HashSet;
import java.util.StringTokenizer;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchema;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;
import telnebex.server.ddi.Row;

/**
 * Writes one Variable row per var element. It also creates weight links, sets the key flag,
 * handles default-section membership and adds the varIDs entry that DimensionLoader and
 * MeasureLoader resolve against.
 */
public class VariableLoader extends DDILoader {

    int positionCounter = 0;
    HashSet var_wgtvars = new HashSet(); 

    public VariableLoader() {
        // This loader loads variables and weights
        beanname = "Variable";
        // the variable xml tag endTag
        setEndTag("<codeBook><dataDscr><var>");
        // the variable xml tag startTag
        setStartTag("<codeBook><dataDscr><var>");

    }

    public void start() throws Exception {
        // Position is 1-based in document order across all variables of the study.
        positionCounter++;
        variable = getRow("");        
        variable.setProperty("study", study);
        variable.setProperty("isWeight", "0");
        variable.setProperty("isKey", "0");
        variable.setProperty("position", ""+positionCounter);
        variable.setProperty("creationDate", TelnebexUtils.getCreationDate());        
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        if (ddinode.path.equals("<codeBook><dataDscr><var>")) {

            String shortVariableID = ddinode.getAttribute("ID");
            variable.setProperty("ID", mkID(shortVariableID));
            
            // Only groups whose varGrp element came before this var have filled the map.
            addPositionInVariableGroupToVariable(shortVariableID);
            
            // determine if this is a weight
            if (ddinode.getAttribute("wgt") != null)
                if (ddinode.getAttribute("wgt").equals("wgt"))
                    variable.setProperty("isWeight", "1");

            // if there are wgtvars create a var_wgtvar connection
            if (ddinode.getAttribute("wgt-var") != null) {
                // var_wgtvars stops weight links being written twice for the same raw variable ID
                // within this loader instance.
                if (!var_wgtvars.contains(ddinode.getAttribute("ID"))) {
                    var_wgtvars.add(ddinode.getAttribute("ID"));                   

                    String listofwgts = ddinode.getAttribute("wgt-var");
                    StringTokenizer wgtvars = new StringTokenizer(listofwgts, " ");
                    while (wgtvars.hasMoreTokens()) {

                        String wgtv = wgtvars.nextToken();
                        Row r = new Row("");
                        r.setProperty("variableID", variable.getProperty("ID"));
                        r.setProperty("weightVariableID", mkID(wgtv));
                        dbAdaptor.insert(DBSchema.getSchema().getTable("VariableWeightVariable"), r);
                    }
                }
            }
        }
        setProperty(variable, dbnode, ddinode);
    }
    
    private void addPositionInVariableGroupToVariable(String shortVariableID) {
    	// Nothing is set when no varGrp with a var list has been seen, or when this variable is in
    	// none.
    	if (positionInVariableGroupMap != null) {
			 		Integer pos = positionInVariableGroupMap.get(shortVariableID);
			 		if (pos != null) variable.setProperty("positionInVariableGroup", pos);
				 	
    		}
    }

    public void end() throws DDIException {                
        // Derived variables have an expression and syntax "telnebex". They never join the default
        // section.
        boolean derived = variable.getProperty("expression") != null && "telnebex".equals(variable.getProperty("syntax"));
        String varID =(String) variable.getProperty("varID");   
        
        // key variable update
        if (keyVars.contains(varID))
            variable.setProperty("isKey", "1");
        
        String fileID = (String) variable.getProperty("datafileID");
       
        if (fileID != null) {        
            // Converted with mkID to match the row ID that FileLoader gives the Datafile row.
            variable.setProperty("datafileID", mkID(fileID));
        }

        // Maps raw varID to row ID. A dimension or measure only resolves variables whose var
        // element ended before it.
        varIDs.put(variable.getProperty("varID"), variable.getID());

        // add non-derived variables that are not explicitly
        // assigned to a section to the
        // default section
        if (!derived && !varsInSection.contains(variable.getID())) {                
            // if this is the first default section
            // we need to create the section and insert
            // it into the db
            if (!defaultSection) {
                // the row ref for the section entry is != getID()

                Row r = new Row(mkID("defaultSection"));                
                r.setProperty("comment",
                        "A default section, which collects together variables with no specified group");                
                r.setProperty("label", "...");
                r.setProperty("study", study);
                r.setProperty("sectionID", "");
                r.setProperty("position", "0");
                // The default section row is inserted once per document. StudyLoader.start resets
                // defaultSection.
                dbAdaptor.insert(DBSchema.getSchema().getTable("SectionEJB"), r);
                defaultSection = true;
            }
            // add a section variable associating the 
            // default section with the variable            
            Row r = new Row("");            
            // Every unassigned variable links to the same row, mkID("defaultSection").
            r.setProperty("sectionID", mkID("defaultSection"));
            r.setProperty("variableID", variable.getID());
            dbAdaptor.insert(DBSchema.getSchema().getTable("SectionVariable"), r);
        }

        // the rows fetched for updating are fetched from the
        // database for each file, so when the variable comes here it does not
        // exist in memory,
        // but only in the database!
        if (updateVariable) {    
            save(variable);
        } else
            insert(variable);
    }
}
