/*
 * Creates one measure row for each measure element of an nCube and links it to the current cube
 * row. It reads which aggregate statistics the measure offers from the aggrMeth attribute. On end
 * it swaps the variable name for the key found in varIDs, then inserts the row.
 */
package telnebex.server.ddi.loaders;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MeasureLoader extends DDILoader {

    int count = 0;
	private static Log logger = LogFactory.getLog(MeasureLoader.class);

    public MeasureLoader() {
        // This loader loads the measures of an ncube                
        beanname = "Measure";
        setEndTag("<codeBook><dataDscr><nCube><measure>");        
        setStartTag("<codeBook><dataDscr><nCube><measure>");
    }
    
    public void start() throws Exception {        
        // Numbered like dimensions: 0, 1, 2 in order, with no reset per cube.
        measure = getRow(mkID(count++ + ""));
        measure.setProperty("cube", cube);
        measure.setProperty("creationDate", TelnebexUtils.getCreationDate());        
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        // extract the correct statistics 
        if ("<codeBook><dataDscr><nCube><measure>".equals(ddinode.path)) {
            // When aggrMeth is absent, none of the has* flags are set on the row.
            String aggrMeth = ddinode.getAttribute("aggrMeth");     
            if (aggrMeth != null) {
                // Each flag is a substring test. For example, aggrMeth "Sum Count" gives hasSum
                // and hasN true and the other three false; "Minimum" would also set hasMin.
                measure.setProperty("hasMin", new Boolean(aggrMeth.indexOf("Min") != -1));
                measure.setProperty("hasMax", new Boolean(aggrMeth.indexOf("Max") != -1));
                measure.setProperty("hasMean", new Boolean(aggrMeth.indexOf("Mean") != -1));
                measure.setProperty("hasSum", new Boolean(aggrMeth.indexOf("Sum") != -1));
                measure.setProperty("hasN", new Boolean(aggrMeth.indexOf("Count") != -1));
            }
        }
        setProperty(measure, dbnode, ddinode);
    }

    public void end() throws DDIException {
    	//Ensure the variable is found    
    	//Get the variable detail
    	String varID = (String)measure.getProperty("variableID");
    	if (varID == null) varID = "";
    	//Get the table ref for the variable
    	String varPK = (String)varIDs.get(varID);
    	// An unresolved name stays as written and is only logged at debug level. Unlike
    	// DimensionLoader, nothing here catches a failed lookup, so it propagates out of end.
    	if (varPK == null) {
    		logger.debug("[MeasureLoader][end]" +
    		" Warning: Variable named '"+varID+"' not found");
    	} else {
    		measure.setProperty("variableID", varPK);
    	}
        
        insert(measure);       
    }
}
