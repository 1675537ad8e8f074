/*
 * Declares a parser abstraction that parses a named resource into a DOM Document, accepts SAX
 * feature flags, and reports whether a text node is ignorable whitespace.
 */
package telnebex.server.ddi;

import org.w3c.dom.Document;
import org.w3c.dom.Text;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public interface ParserWrapper {

    public Document parse(String resource) throws Exception;

    public void setFeature(String feature, boolean value)
        throws SAXNotRecognizedException,
               SAXNotSupportedException;

    public DocumentInfo getDocumentInfo();

    interface DocumentInfo {

        boolean isIgnorableWhitespace(Text t);
    }
}
