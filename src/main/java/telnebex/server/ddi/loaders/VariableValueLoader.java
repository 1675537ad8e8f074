package telnebex.server.ddi.loaders;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

/**
 * There are categories that need to be tracked sothe a correct tree is
 * constructed.
 */

public class VariableValueLoader extends DDILoader {

    /**
     * Tracks which variable the running count belongs to. The count restarts when the variable
     * row's ID changes.
     */
    String variableID = "";
    int count = 0;
    int level = 0;
    int lastLevel = 0;

    public VariableValueLoader() {
        // This loader loads the categories of a variable                
        beanname = "CategoryStatistic";
        setEndTag("<codeBook><dataDscr><var><catgry>");
        setStartTag("<codeBook><dataDscr><var><catgry>");
        // hierachical heads are in nested node stucture        
        setNestedTag("<codeBook><dataDscr><var><catgry>");
    }

    public void start() throws Exception {
        // reset counter for each new variable
        String vid = (String) variable.getProperty("ID");
        // Positions restart at 1 for each new variable row.
        if (!variableID.equals(vid)) {
            count = 0;
            variableID = vid;
        }

        // level is the current catgry nesting depth (1 for top level). lastLevel is the deeper of
        // the current depth and the depth of the element that just ended.
        lastLevel = Math.max(level, lastLevel);

        level++;

        // increase count on entries in the hierarchical
        // levels (should really figure out how we can move
        // to deeper levels using this protocol!)
        if ((level == 1) || (level == lastLevel)) {
            count++;
        }

        // need to check sepcial characters here
        variableValue = getRow(mkID(variable.getProperty("varID") + "_" + count));
        variableValue.setProperty("study", study);
        variableValue.setProperty("variable", variable);
        variableValue.setProperty("position","" + count);
        variableValue.setProperty("creationDate", TelnebexUtils.getCreationDate());
        
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        setProperty(variableValue, dbnode, ddinode);
    }

    public void end() throws DDIException {

        // should be on same level or higher
        // otherwise it's not one of the
        // levels to store
        if (level >= lastLevel) {
            insert(variableValue);
        }
        // still keep lastlevel as the current level is not stored (and doesn't
        // increase the counter)     
        lastLevel = level;

        level--;
    }
}
