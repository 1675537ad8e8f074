package telnebex.server;

import java.io.File;
import java.io.FileReader;

import telnebex.server.admin.FileOp;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This is a class to extract the id of a study from the the DDI XML file.
 * It will extract only the id from the codeBook tag and not the subChild
 * tags.
 */
public class DdiFileIdParser extends DefaultHandler{
    
    /**
     * The id to be extracted
     */
    private String id;
    
    private XMLReader xmlReader = XMLReaderFactory.createXMLReader();
    
    public DdiFileIdParser() throws SAXException {
        // external entities are not resolved while reading the DDI files
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setContentHandler(this);
        xmlReader.setErrorHandler(this);
    }
    
    public String getIdFromDdiFile(File ddiFile) {
        id = FileOp.getId(ddiFile);
        try (FileReader fileReader = new FileReader(ddiFile)) {
            xmlReader.parse(new InputSource(fileReader));
        }
        catch(Exception err) {
            // this exception also get thrown on successful reading
            // of the ID so we need to ignore it, since we are only
            // interesting in getting the ID
        }
        return id;
    }
    
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        if(name.equalsIgnoreCase("codeBook")) {
            String value = atts.getValue("ID"); 
            if(value != null) {
                id = atts.getValue("ID");
                throw new SAXException();
            }
        }
    }
}
