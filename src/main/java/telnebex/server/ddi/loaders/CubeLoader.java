/*
 * Builds one cube row for each nCube element. start creates the row and attaches the study and a
 * creation date. add copies each matched node onto it, and for the nCube node itself it also sets
 * the ID. end inserts the row. The row stays in the inherited cube field, which the dimension and
 * measure loaders link their rows to, so this start must run before theirs.
 */
package telnebex.server.ddi.loaders;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

public class CubeLoader extends DDILoader {

    /**
     * Stays null until add sees the nCube node, so getID returns null before that. After that it
     * holds the mkID form of the ID attribute.
     */
    String cubeId = null;

    public CubeLoader() {
        // This loader loads an ncube        
        beanname = "Cube";
        setEndTag("<codeBook><dataDscr><nCube>");
        // the cube xml tag startTag   
        setStartTag("<codeBook><dataDscr><nCube>");
    }
    
    public void start() throws Exception {        
            cube = getRow("");
            cube.setProperty("study", study);
            cube.setProperty("creationDate", TelnebexUtils.getCreationDate());
    }


    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
       
        setProperty(cube, dbnode, ddinode);
         if ("<codeBook><dataDscr><nCube>".equals(ddinode.path) ) {
            String ID = ddinode.getAttribute("ID");
            cube.setProperty("ID", mkID(ID));    
            // the id of the cube is needed later by the dimension
            cubeId = mkID(ID);
        }
    }

    public String getID() {
        return cubeId;
    }

    public void end() throws DDIException {
        
        String ID = (String)cube.getProperty("ID");
        insert(cube);       
    }
}
