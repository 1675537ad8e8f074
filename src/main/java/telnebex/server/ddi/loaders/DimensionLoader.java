/*
 * Creates one dimension row for each dmns or timeDmns element of an nCube and links it to the
 * current cube row. It marks the row as a time dimension when a timeDmns node arrives. On end, the
 * variable name in variableID is swapped for the key that VariableLoader.end stored in the shared
 * varIDs table, so that swap only works if the variables were loaded first. Otherwise the name is
 * kept and a debug message is logged, and the row is inserted either way.
 */
package telnebex.server.ddi.loaders;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DimensionLoader extends DDILoader {
	private static Log logger = LogFactory.getLog(DimensionLoader.class);
	
	
    int count = 0;

    public DimensionLoader() {
        // This loader loads the dimensions of an ncube                
        beanname = "Dimension";
        setEndTag("<codeBook><dataDscr><nCube><dmns>");
        setEndTag("<codeBook><dataDscr><nCube><timeDmns>");
        setStartTag("<codeBook><dataDscr><nCube><dmns>");
        setStartTag("<codeBook><dataDscr><nCube><timeDmns>");
    }
    

    public void start() throws Exception {
        // count++ numbers dimensions 0, 1, 2 in order, so the second dimension gets key mkID("1").
        // The counter belongs to this instance and is not reset for each cube.
        dimension = getRow(mkID(count++ + ""));
        dimension.setProperty("cube", cube);
        // Defaults to false, because Boolean parses only "true" (any case) as true. add switches
        // it to true for a timeDmns node.
        dimension.setProperty("isTime", new Boolean("False"));
        dimension.setProperty("creationDate", TelnebexUtils.getCreationDate());
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        // is this a time dimension ?
        if ("<codeBook><dataDscr><nCube><timeDmns>".equals(ddinode.path)) {
            dimension.setProperty("isTime", new Boolean("True"));    
        }        
                   
        setProperty(dimension, dbnode, ddinode);
    }

    public void end() throws DDIException {    
    	//Ensure the variable is found    
    	try {
    		//Get the variable detail
    		String varID = (String)dimension.getProperty("variableID");
    		if (varID == null) varID = "";
    		//Get the table ref for the variable
    		String varPK = (String)varIDs.get(varID);
    		// An unresolved name stays in variableID as written and is only reported at debug
    		// level.
    		if (varPK == null) {
    			logger.debug("[DimensionLoader][end]" +
    			" Warning: Variable named '"+varID+"' not found");    			
    		} else {
    			dimension.setProperty("variableID", varPK);
    		};
    		
    	} catch (Throwable e) {
    		logger.debug("[DimensionLoader][end]" +
    		" Error: "+e.toString());
    		logger.error(e,e);
    	};
        
        insert(dimension);       
    }
}
