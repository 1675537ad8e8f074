/*
 * Runs a SAX parse of an XML stream and reports each element to a DDIParserController as a DDINode
 * whose path chains the element names from the root down, e.g. "<codeBook><stdyDscr>". For each
 * element, the controller gets start when the tag opens and add once with the text read before its
 * first child or its closing tag. It then gets end with a fresh node that carries only the path.
 * The paths stack holds the open elements' paths on top of the empty string that startDocument
 * pushes. parse reads the stream as it is, while parseDDI can also validate against the DTD and
 * gathers warnings and errors in errorReport; both call postProcessing only after a successful
 * parse.
 */
package telnebex.server.ddi;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DDIParser extends DefaultHandler implements ErrorHandler {
	boolean isDDI = false;
	/**
	 * Path of each open element, innermost on top; the empty string at the bottom is the parent
	 * path of the root element.
	 */
	Stack paths = new Stack();

	DDIParserController controller;
	String catalogID;
	/**
	 * True when the latest event was a start tag, meaning currentNode has not yet been passed to
	 * add.
	 */
	boolean lastEventWasStart = false;
	/**
	 * Node that characters appends to; it starts with an empty path so that text read before the
	 * first start tag still has a target.
	 */
	DDINode currentNode = new DDINode("");

	/**
	 * Collects parser warnings and errors and the adaptor's report; parseDDI either throws it or
	 * logs it.
	 */
	StringBuffer errorReport = new StringBuffer("");
	private boolean error = false;
	/**
	 * Read only by parseDDI: validate turns on DTD validation, and failOnValidationError also
	 * forces validation and makes any recorded error fatal.
	 */
	public boolean validate = false;
	public boolean failOnValidationError = false;

	private static Log logger = LogFactory.getLog(DDIParser.class);

	public DDIParser(DDIParserController controller) {
		this.controller = controller;
	}

	public void parse(InputStream ddixml) throws Exception {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities and the external DTD are not loaded, so the parse reads only the
			// given stream.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			// Passing this DefaultHandler also registers it as the error handler, so warning,
			// error and fatalError below receive the parser's problems.
			saxParser.parse(ddixml, this);
			controller.postProcessing();
		} catch (SAXParseException e) {
			logger.error(e, e);
			int line = e.getLineNumber();
			int column = e.getColumnNumber();
			String msg = "SAXParseException";
			if (line > 0) {
				if (column > 0) {
					msg += " near line " + line + " and column " + column;
				} else {
					msg += " near line " + line;
				}
			} else if (column > 0) {
				msg += " near column " + column;
			}
			msg += " : " + e.getMessage();
			throw new Exception(msg);

		} catch (Exception e) {
			logger.error(e, e);
			throw e;
		}
	}

	public void parseDDI(InputStream ddixml) throws Exception {
		isDDI = true;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			if (failOnValidationError) {
				validate = true;
			}
			// With validation on, the external DTD has to be loadable, so its loading is switched
			// off only when not validating.
			if (validate) {
				factory.setValidating(true);	
			} else {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(ddixml, this);
			// Errors the adaptor recorded while the controller ran count the same as validation
			// errors.
			if (controller.getAdaptor().getError()) {
				error = true;
				errorReport.append(controller.getAdaptor().getErrorReport());
			}
			// Recorded errors can stop the parse only here; otherwise they are at most logged at
			// debug level when validating, and postProcessing still runs.
			if ((failOnValidationError) && (error)) {
				throw new Exception(errorReport.toString());
			}
			if ((validate) && (errorReport.length() > 0)) {
				logger.debug(errorReport.toString());
			}
			controller.postProcessing();
		} catch (SAXParseException e) {
			logger.error(e, e);
			int line = e.getLineNumber();
			int column = e.getColumnNumber();
			String msg = "SAXParseException";
			if (line > 0) {
				if (column > 0) {
					msg += " near line " + line + " and column " + column;
				} else {
					msg += " near line " + line;
				}
			} else if (column > 0) {
				msg += " near column " + column;
			}
			msg += " : " + e.getMessage();
			throw new Exception(msg);

		} catch (Exception e) {
			logger.error(e, e);
			throw e;
		}
		logger.debug("[parse] DDI Parsing Successful!");
	}

	public void startDocument() throws SAXException {
		// Root parent path, so the first startElement has something to peek at.
		paths.push("");
	}

	public void endDocument() throws SAXException {
	}
	
	
	/**
	 * Warnings are recorded with their line number but never set error or stop the parse.
	 */
	public void warning(SAXParseException e) throws SAXException	
	{
	errorReport.append("\nValidation Warning (Line "+e.getLineNumber()+"): "+e.toString());

	}
   
	/**
	 * Validation errors are recorded and set error, and the parse goes on; parseDDI decides
	 * afterwards whether to fail.
	 */
	public void error(SAXParseException e) throws SAXException	{
	errorReport.append("\nValidation Error (Line "+e.getLineNumber()+"): "+e.toString());
	this.error = true;
	}	
	
	/**
	 * Fatal errors end the parse with a translated message built from the line number and the
	 * exception text.
	 */
	public void fatalError(SAXParseException e) throws SAXException	{
		Object[] params = { e.getLineNumber() + "", e.toString()};
	throw new SAXException(ServerTranslation.translate(95, params));
	}


	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
		// A start tag right after another start tag means the parent has no more text before this
		// child, so the parent is handed to add now.
		if (lastEventWasStart) {
			try {
				controller.add(currentNode);
			} catch (Exception ex) {
				if (currentNode == null)
					logger.debug("currentNode is null!");
				if (controller == null)
					logger.debug("controller is null!");

				logger.debug("Error on:" + currentNode + ", " + qName);
				logger.debug("Object is:" + controller);
				throw new SAXException(ex);
			}
		}

		// A parser that is not namespace-aware can report an empty local name, and in that case
		// the qualified name is used.
		String name = choose(sName, qName);
		String currentPath = (String) paths.peek();
		String newPath = currentPath + markup(name);

		// Created before start is called; characters that arrive next are appended to this node.
		currentNode = new DDINode(newPath);
		currentNode.setName(name);
		currentNode.setAttributes(attrs);

		try {
			controller.start(currentNode);
		} catch (Exception ex) {
			throw new SAXException(ex);
		}
		// Pushed only after start succeeds, so a failing start leaves the stack unchanged.
		paths.push(newPath);
		lastEventWasStart = true;
	}

	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		// An element with no children reaches add here, with all of its text.
		if (lastEventWasStart) {
			try {
				controller.add(currentNode);
			} catch (Exception ex) {
				logger.debug("[DDIParser][endElement] error in FIRST try-catch");
				throw new SAXException(ex);
			}
		}
		String currentPath = (String) paths.pop();

		try {
			// end receives a new node that holds only the path, not the node that was passed to
			// start and add.
			controller.end(new DDINode(currentPath));
		} catch (Exception ex) {
			logger.debug("[endElement] error in SECOND try-catch");
			throw new SAXException(ex);
		}

		lastEventWasStart = false;
	}

	DBSchema schema = null;

	public void characters(char[] buf, int offset, int len) throws SAXException {
		String s = new String(buf, offset, len);
		// SAX may split one run of text over several calls, so the text is appended rather than
		// replaced.
		currentNode.setText(currentNode.getText() + s);
	}

	private String markup(String name) {
		return "<" + name + ">";
	}

	private String choose(String sName, String qName) {
		String cName = sName;
		if (cName.equals(""))
			cName = qName;
		return cName;
	}

	/**
	 * Returns the last "<name>" marker of a path; e.g. "<codeBook><stdyDscr>" gives "<stdyDscr>".
	 * The string must contain a "<" that comes before its last ">".
	 */
	public static String getLastElement(String tag) {
		int pos1 = tag.lastIndexOf("<");
		int pos2 = tag.lastIndexOf(">") + 1;

		return tag.substring(pos1, pos2);
	}
}
