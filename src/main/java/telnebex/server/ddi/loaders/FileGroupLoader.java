package telnebex.server.ddi.loaders;

import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

/**
 * Stores nothing itself. FileGroup rows for recGrp are written by FileLoader.add.
 */
public class FileGroupLoader extends DDILoader {

    int count = 0;

    public FileGroupLoader() {
        // This loader loads file groups
        // i.e. files that are related
        beanname = "FileGroup";
        // the record group xml tag endTag
        setEndTag("<codeBook><fileDscr><fileTxt><fileStrc><recGrp>");
        // the record group xml tag startTag       
        setStartTag("<codeBook><fileDscr><fileTxt><fileStrc><recGrp>");        
    }
    
    public void start() throws Exception {                        
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {       
    }

    public void end() throws DDIException {       
    }
}
