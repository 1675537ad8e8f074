/*
 * Checks that cancelling a ParserControl from inside a TelnebexXMLHandler stops a SAX parse with a
 * SAXException before any later element is counted.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.junit.Test;

public class TelnebexXMLHandlerTest {

  @Test
  public void cancelStopsTheParseAtTheNextEvent() throws Exception {
    final ParserControl control = new ParserControl();
    // A one-element array lets the anonymous handler change the count, because it can only capture
    // final locals.
    final int[] elements = new int[1];
    TelnebexXMLHandler handler = new TelnebexXMLHandler() {
      public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
        // The second element, b, cancels; if c were counted the total would be 3, so a count of 2
        // shows the parse stopped before c's count was taken.
        super.startElement(uri, local, qName, atts);
        if (++elements[0] == 2)
          control.cancel();
      }
    };
    handler.setParserControl(control);
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<a><b/><c/><d/></a>")), handler);
      fail("parse not cancelled");
    } catch (SAXException e) {
      assertEquals(2, elements[0]);
    }
  }
}
