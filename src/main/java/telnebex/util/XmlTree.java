/*
 * Parses XML from a string, a classpath resource or file path, or a URL with the JDK DOM parser,
 * and can convert the result into an XmlNode tree. generateTree picks the source. createDocument
 * configures the parser from the public flags and runs it with a ParseErrorHandler, which writes
 * the first error, its position and the counts into this object's fields. buildXmlTree then
 * recurses over the elements. Flags such as validation, recovery and encoding are read while
 * parsing and building, so they must be set before generateTree is called.
 */
package telnebex.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import telnebex.api.utils.XMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helper class for building XML Tree using DOM classes
 */
public class XmlTree {

  private static Logger logger = Logger.getLogger(XmlTree.class);

  /**
   * Root of the converted tree; set only when generateTree runs with buildXmlTree true, and
   * cleared at the start of every generateTree call, so it stays null after a failure or a
   * validate-only call.
   */
  XmlNode docRoot;
  Element docElement;
  /**
   * Passed to every XmlNode built; it keeps the previous call's table when generateTree receives
   * null.
   */
  DDITable ddiTable;

  /**
   * Holds the first error message from ParseErrorHandler, or the exception text when parsing
   * throws; an empty string means no error, which is what validated() tests.
   */
  public String error = "";
  /**
   * First recoverable message; createDocument does not reset it, so it carries over between parses
   * on the same instance.
   */
  public String warning = "";
  public String parseFile = "";
  public int errorLineNumber = 0;
  public int errorColumnNumber = 0;
  public int errors = 0;
  public int warnings = 0;
  /**
   * Set only by the DOCTYPE pre-scan when validation is on; DTD validation runs only when both
   * this and validation are true.
   */
  public boolean docType = false;
  /**
   * When true, warnings and non-fatal errors are logged and parsing continues; when false they are
   * rethrown and abort the parse.
   */
  public boolean recovery = true;
  public boolean validation = false;
  /**
   * When true, text and attribute values pass through encode before being stored in XmlNode.
   */
  public boolean encoding = false;
  public boolean ignoreWhitespace = false;
  public boolean ignoreComments = false;
  /**
   * Passed to setCoalescing, so CDATA sections merge into the surrounding text nodes and
   * buildXmlTree picks them up as text.
   */
  public boolean putCDATAIntoText = true;
  /**
   * Inverted into setExpandEntityReferences: false means entities are expanded in place.
   */
  public boolean createEntityRefs = false;

  public static String _DOCTYPE = "!DOCTYPE";

  /**
   * Parses only, with no table and no tree; callers inspect validated(), getError() and the counts
   * afterwards.
   */
  public void validateTree(String contents, String localFile, String uri, Object caller) throws Exception {
    generateTree(contents, localFile, uri, null, caller, false);
  }

  public void buildTree(String contents, String localFile, String uri, DTDTable ddiTable, Object caller) throws Exception {
    generateTree(contents, localFile, uri, ddiTable, caller, true);
  }

  /**
   * Reads bytes up to the first CR or LF, one char per byte, and asks XMLUtils for the XML
   * declaration and its encoding value. For example, a first line of <?xml version="1.0"
   * encoding="ISO-8859-1"?> yields "ISO-8859-1". An empty stream, one whose available() reports
   * zero, an IOException, or no encoding found all give "UTF-8". The stream is closed on every
   * path, so callers open a fresh one for the real parse.
   */
  public static String getEncoding(InputStream in) {
    String firstLine = "";
    BufferedInputStream buf = new BufferedInputStream(in);
    String xmlDecl = null;
    try {
      if (buf.available() > 0) {
        int ch;
        buf.mark(32767);
        while (buf.available() > 0) {
          ch = buf.read();
          if (ch == 10 || ch == 13)
            break;
          firstLine += (char) ch;
        }
        buf.reset();
        buf.close();
        xmlDecl = XMLUtils.getXMLDecl(firstLine);
        if (xmlDecl != null) {
          String enc = XMLUtils.scanXMLDecl(xmlDecl, "encoding");
          if (enc != null && enc.length() > 0)
            return enc;
        }
        return "UTF-8";
      } else
        return "UTF-8";
    } catch (java.io.IOException e) {
      return "UTF-8";
    } finally {
      try {
        buf.close();
      } catch (java.io.IOException e) {
      }
    }
  }

  /**
   * parse the XML and optionally build the XmlNode tree
   * @param contents - actual xml/study description text if available
   * @param localFile - local resource containing the xml text
   * @param uri - if valid url, download and parse the url contents
   */
  public void generateTree(String contents, String localFile, String uri, DTDTable ddiTable, Object caller, boolean buildXmlTree) throws Exception {
    InputSource input = null;
    InputStream inStream = null;
    Document doc = null;
    String enc = null;

    if (ddiTable != null)
      this.ddiTable = (DDITable) ddiTable;

    docRoot = null;
    docElement = null;

    try {
      if (contents != null) {
        // The DOCTYPE scan gets its own StringReader because containsDocType reads and closes it.
        if (validation)
          docType = containsDocType(new InputSource(new StringReader(contents)));
        doc = createDocument(new InputSource(new StringReader(contents)), new ParseErrorHandler());
      } else if (localFile != null) {
        parseFile = localFile;
        // Looked up with Class.getResourceAsStream, so a path without a leading '/' is resolved
        // relative to this class's package.
        inStream = getClass().getResourceAsStream(localFile);
        if (inStream != null) {
          // Each use opens a new resource stream: one is consumed by encoding detection, one by
          // the DOCTYPE scan, and inStream is left untouched for the parse.
          enc = getEncoding(getClass().getResourceAsStream(localFile));
          input = new InputSource(new InputStreamReader(getClass().getResourceAsStream(localFile), enc));
        }
        if (inStream == null) {
          inStream = getClass().getResourceAsStream(localFile);
          if (inStream != null) {
            inStream = getClass().getResourceAsStream(localFile);
            enc = getEncoding(inStream);
            inStream.close();
            inStream = getClass().getResourceAsStream(localFile);
            input = new InputSource(new InputStreamReader(inStream, enc));
          }
        }
        if (inStream == null) {
          // Falls back to the file system; a missing file makes FileInputStream throw
          // FileNotFoundException, which the catch below rethrows.
          inStream = new FileInputStream(localFile);
          if (inStream != null) {
            enc = getEncoding(new FileInputStream(localFile));
            input = new InputSource(new InputStreamReader(new FileInputStream(localFile), enc));
          }
        }
        if (inStream == null) {
          logger.error("Error reading resource " + localFile);
          throw new Exception();
        }
        // The scan stream is either consumed by containsDocType or closed here; the parse itself
        // reads inStream from its start.
        if (validation)
          docType = containsDocType(input);
        else
          input.getCharacterStream().close();
        // With no detected encoding the reader falls back to the platform default charset.
        if (enc != null)
          doc = createDocument(new InputSource(new InputStreamReader(inStream, enc)), new ParseErrorHandler());
        else
          doc = createDocument(new InputSource(new InputStreamReader(inStream)), new ParseErrorHandler());
      } else if (uri != null) {
        parseFile = uri;
        if (validation)
          docType = containsDocType(new InputSource(new InputStreamReader(new URL(uri).openStream())));
        doc = createDocument(new InputSource(new InputStreamReader(new URL(uri).openStream())), new ParseErrorHandler());
      } else {
        throw new Exception();
      }
      // With buildXmlTree false, a null document is not thrown; the outcome is left in the error
      // fields.
      if (buildXmlTree) {
        if (doc == null)
          throw new Exception(error);
        docElement = doc.getDocumentElement();
        docRoot = buildXmlTree(docElement);
      }
    } catch (Exception e) {
      doc = null;
      input = null;
      if (inStream != null)
        inStream.close();
      throw e;
    }
    doc = null;
    input = null;
    if (inStream != null)
      inStream.close();
  }

  /**
   * create XML document using specified inputsource and errorhandler
   * @param input - inputsource to parse
   * @param errorHandler - handler for errors and warnings if any
   * @return - an instance of Document
   */
  private Document createDocument(InputSource input, ErrorHandler errorHandler) {
    Document doc = null;
    boolean success = false;
    try {
      error = "";
      warnings = 0;
      errors = 0;

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Validation runs only when it is requested and the pre-scan found a DOCTYPE; otherwise the
      // document is parsed without DTD checks.
      dbf.setValidating(validation && docType);
      dbf.setIgnoringComments(ignoreComments);
      dbf.setIgnoringElementContentWhitespace(ignoreWhitespace);
      dbf.setCoalescing(putCDATAIntoText);
      dbf.setExpandEntityReferences(!createEntityRefs);
      // do not resolve external general entities
      try {
        // A parser that rejects this feature throws ParserConfigurationException, which is
        // ignored, leaving that parser's default behavior in place.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      } catch (ParserConfigurationException pce) {
      }

      DocumentBuilder db = null;
      try {
        db = dbf.newDocumentBuilder();
      } catch (ParserConfigurationException pce) {
      }

      db.setErrorHandler(errorHandler);
      try {
        doc = db.parse(input);
        success = true;
      } catch (org.xml.sax.SAXException se) {
        logger.error(se, se);
        if (error.length() == 0)
          error = se.toString();
      } catch (java.io.IOException ioe) {
        logger.error(ioe, ioe);
        if (error.length() == 0)
          error = ioe.toString();
      }
    } catch (Exception e) {
      logger.error(e, e);
    }
    reportErrors();
    if (success)
      return doc;
    return null;
  }

  /**
   * recursive routine to build the XmlNode tree for an element, its
   * attributes and all its child elements
   * @param ToAdd - xml node to be converted
   * @return the XmlNode built for the given node
   */
  private XmlNode buildXmlTree(Node ToAdd) {
    String attribute = "", name = "", value = "";
    XmlNode attributeFolder;
    StringBuffer content = new StringBuffer();

    name = ToAdd.getNodeName();

    //generate contents from the text nodes
    {
      try {
        NodeList Contents = ToAdd.getChildNodes();
        if (Contents.getLength() > 0) {

          for (int i = 0; i < Contents.getLength(); i++) {
            Node childNode = Contents.item(i);

            if (childNode.getNodeType() == Node.TEXT_NODE) {
              // Without coalescing, CDATA arrives as CDATA_SECTION_NODE rather than TEXT_NODE and
              // is skipped here.
              value = childNode.getNodeValue().trim();
              if (value.length() > 0) {
                if (content.length() > 0)
                  content.append(" ");
                if (encoding)
                  content.append(encode(value, false));
                else
                  content.append(value);
              }
            }
          }
        }
      } catch (Exception e) {
      }
    }

    XmlNode ToReturn = new XmlNode(name, content.toString(), false, ddiTable);

    {
      // Only ever called with element nodes, so getAttributes returns a map rather than null.
      if (ToAdd.getAttributes().getLength() > 0) {

        attributeFolder = new XmlNode("attr", "", true, ddiTable);
        for (int i = 0; i < ToAdd.getAttributes().getLength(); i++) {
          Node attributeNode = ToAdd.getAttributes().item(i);

          attribute = attributeNode.getNodeName();
          value = attributeNode.getNodeValue().trim();

          if (encoding)
            attributeFolder.add(new XmlNode(attribute, encode(value, true), true, ddiTable));
          else
            attributeFolder.add(new XmlNode(attribute, value, true, ddiTable));
        }
        ToReturn.add(attributeFolder);
      }
    }

    /*
     *  For each xml element of this node, recursively
     *  call for each and add to the current tree.
     */
    try {
      NodeList Children = ToAdd.getChildNodes();
      if (Children.getLength() > 0) {
        for (int i = 0; i < Children.getLength(); i++) {
          Node childNode = Children.item(i);

          int type = childNode.getNodeType();
          switch (type) {
            case Node.ELEMENT_NODE :
              ToReturn.add(buildXmlTree(childNode));
              break;
          }
        }
      }
    } catch (Exception e) {
    }
    return ToReturn;
  }

  /**
   * Always escapes <, > and &, and escapes quotes only in attributes: a<"b" becomes a&lt;"b" as
   * text and a&lt;&quot;b&quot; as an attribute.
   */
  public static String encode(String value, boolean isAttribute) {
    StringBuffer encoded = new StringBuffer();
    char ch;
    for (int x = 0; x < value.length(); x++) {
      ch = value.charAt(x);
      switch (ch) {
        case '>' :
          encoded.append("&gt;");
          break;
        case '<' :
          encoded.append("&lt;");
          break;
        case '&' :
          encoded.append("&amp;");
          break;
        case '\'' :
          if (isAttribute)
            encoded.append("&apos;");
          else
            encoded.append((new Character(ch)).toString());
          break;
        case '\"' :
          if (isAttribute)
            encoded.append("&quot;");
          else
            encoded.append((new Character(ch)).toString());
          break;
        default :
          encoded.append((new Character(ch)).toString());
      }
    }
    return encoded.toString();
  }

  //Errors class to catch the parse errors
  class ParseErrorHandler implements ErrorHandler {

    // type: 0 = non-fatal error, 1 = fatal error, 2 = warning
    private void message(String level, int type, SAXParseException e) throws SAXParseException {
      int line = e.getLineNumber();
      int column = e.getColumnNumber();
      final String msg = "** Parsing error in file " + parseFile + " at line " + line + " column " + column + "\n" + e.getMessage();

      //--- report error only for the first error, subsequent error can
      //be because  of previous error (for ex. declared encodings error and so on)
      if (error.length() == 0) {
        errorLineNumber = line;
        errorColumnNumber = column;
        //--- don't show xml declared encoding error
        if (e.getMessage().indexOf("Declared encoding") != 0 || e.getMessage().indexOf("this might not be an error") <= 0) {
          error = msg;
        }
        logger.debug(level);
        logger.debug("   URI = " + parseFile + " Line = " + line);
        logger.debug("   Message = " + e.getMessage());
      }
      logger.error(level);
      logger.error(msg);

      if (type != 1) {
        if (warning.length() == 0)
          warning = msg;
        logger.error("This error is recoverable");
        if (recovery)
          return;
      } else
        logger.error("This error is not recoverable!");
      throw e;
    }

    public void warning(org.xml.sax.SAXParseException e) throws SAXParseException {
      warnings++;
      message("Warning reported by XML parser", 2, e);
    }

    public void error(org.xml.sax.SAXParseException e) throws SAXParseException {
      errors++;
      message("Found a non-fatal XML Error", 0, e);
    }

    public void fatalError(org.xml.sax.SAXParseException e) throws SAXParseException {
      errors++;
      message("Found a fatal XML Error", 1, e);
    }
  }

  /**
   * determines if Input source has doc type declaration
   */
  public boolean containsDocType(InputSource input) throws Exception {
    BufferedReader in = new BufferedReader(input.getCharacterStream());
    String line;
    boolean contains = false;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.length() <= 0)
        continue;
      if (line.indexOf("<" + _DOCTYPE) == 0) {
        contains = true;
        break;
      } else if (line.indexOf("<?") < 0 && line.indexOf("<!") < 0)
        break;
    }
    in.close();
    return contains;
  }

  public XmlNode getDocRoot() {
    return docRoot;
  }

  public Element getDocElement() {
    return docElement;
  }

  public String getError() {
    return error;
  }

  public String getWarning() {
    return warning;
  }

  public int getErrorCount() {
    return errors;
  }

  public int getWarningCount() {
    return warnings;
  }

  public int getErrorLineNmber() {
    return errorLineNumber;
  }

  public int getErrorColumnNmber() {
    return errorColumnNumber;
  }

  public void reportErrors() {
    if (warnings + errors > 0) {
      logger.debug("Total number of Warnings: " + warnings + "; Errors: " + errors);
    }
  }

  /**
   * True when no error text was recorded; a skipped declared-encoding message still counts as
   * validated.
   */
  public boolean validated() {
    return error.length() == 0;
  }

  public boolean hasDocType() {
    return docType;
  }

  public void setValidation(boolean validation) {
    this.validation = validation;
  }

  public void setRecovery(boolean recovery) {
    this.recovery = recovery;
  }

  public void setEncoding(boolean encoding) {
    this.encoding = encoding;
  }

}
