/*
 * Builds the datafile row for a fileDscr element. While its nodes are added, it also writes side
 * rows for file groups and collects key variable names. For a recGrp node, each space-separated
 * token of its recGrp attribute becomes a FileGroup row joining this file's ID to that child. Each
 * token of keyvar goes into the shared keyVars list, which VariableLoader.end checks to flag key
 * variables. At end the file ID falls back from ddiDatafileID to ddiFileDescID, goes through mkID,
 * and the row is inserted with the study.
 */
package telnebex.server.ddi.loaders;

import java.util.StringTokenizer;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchema;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;
import telnebex.server.ddi.Row;

public class FileLoader extends DDILoader {

    public FileLoader() {
        // This loader loads datafiles from the file description
        beanname = "Datafile";
        // the file description xml tag endTag
        setEndTag("<codeBook><fileDscr>");
        // the file description xml tag startTag
        setStartTag("<codeBook><fileDscr>");

    }

    public void start() throws Exception {
        file = getRow("");
        file.setProperty("creationDate", TelnebexUtils.getCreationDate());
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        // if we find childIds (related files add them
        // as  childIds)
        if (ddinode.path.equals("<codeBook><fileDscr><fileTxt><fileStrc><recGrp>")) {                        
            if (ddinode.getAttribute("recGrp") != null) {
                String childFiles = ddinode.getAttribute("recGrp");
                if (childFiles != null) {
                    StringTokenizer st = new StringTokenizer(childFiles, " ");
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        // A fresh row for each child token; only datafileID and childID are set on
                        // it.
                        Row r = getRow(""); 
                        // getting the id from 'file' property
                        String fileID = (String)file.getProperty("ddiDatafileID");
                        if (fileID == null || fileID.equals("")) {
                            fileID = (String)file.getProperty("ddiFileDescID");
                        }
                        r.setProperty("datafileID", mkID(fileID));                         
                        r.setProperty("childID", mkID(token));                        
                        // Written straight through dbAdaptor to the FileGroup table. For example,
                        // recGrp="F2 F3" with ddiDatafileID F1 gives two rows: (mkID("F1"),
                        // mkID("F2")) and (mkID("F1"), mkID("F3")).
                        dbAdaptor.insert(DBSchema.getSchema().getTable("FileGroup"), r);
                    }
                }
            }

            // keyvar collecting key vars, called here as it is a file
            // descriptor item
            if (ddinode.getAttribute("keyvar") != null) {
                String keyVarList = ddinode.getAttribute("keyvar");
                if (keyVarList != null) {
                    StringTokenizer st = new StringTokenizer(keyVarList, " ");
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        // Tokens are kept raw, without mkID, and VariableLoader compares them with
                        // each variable's varID property.
                        keyVars.add(token);
                    }
                }
            }
        }        
        // Runs for every node, including recGrp nodes after their side rows are written.
        setProperty(file, dbnode, ddinode);

    }

    public void end() throws DDIException {
        // Load ddiDatafileID from ddiFileDescID if it is null/empty
        String ddiDatafileID = (String)file.getProperty("ddiDatafileID");
        // Writes the fallback back onto the row, so both ddiDatafileID and the derived ID use it.
        if (ddiDatafileID == null || ddiDatafileID.equals("")) {
            ddiDatafileID = (String)file.getProperty("ddiFileDescID");
            file.setProperty("ddiDatafileID", ddiDatafileID);
        }        
        file.setProperty("ID", mkID(ddiDatafileID));                        
        file.setProperty("study", study);
        insert(file);
    }
}
