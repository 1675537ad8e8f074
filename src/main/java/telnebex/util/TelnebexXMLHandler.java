/*
 * SAX handler that also receives lexical events and, when a ParserControl has been set, calls its
 * testCancelled method at document, element, text, whitespace, CDATA, comment and DTD boundaries.
 * Entity, prefix-mapping, notation, processing-instruction and locator callbacks do nothing, and
 * the error callbacks are overridden with empty bodies. Subclasses can extend the callbacks and
 * reach parserControl directly.
 */
package telnebex.util;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class TelnebexXMLHandler extends DefaultHandler implements LexicalHandler {

	/**
	 * Stays null until setParserControl is called, and while it is null every callback skips the
	 * check.
	 */
	protected ParserControl parserControl = null;

	void setParserControl(ParserControl parserControl) {
		this.parserControl = parserControl;
	}

	/**
	 * The LexicalHandler callbacks run only if the parser has been given this object as its
	 * lexical handler; setting it as the content handler alone is not enough.
	 */
	@Override
	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void endDTD() throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void startEntity(String name) throws SAXException {

	}

	@Override
	public void endEntity(String name) throws SAXException {

	}

	@Override
	public void startCDATA() throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void endCDATA() throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void endDocument() throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	@Override
	public void error(SAXParseException e) throws SAXException {

	}

	/**
	 * DefaultHandler's fatalError throws the given exception; this empty override does not, so a
	 * fatal error reported here does not raise from the handler.
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException {

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void notationDecl(String name, String publicId, String systemId)
			throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException {
		// Returning null tells the parser to open the entity by its system identifier as usual.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	@Override
	public void startDocument() throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (parserControl != null) {
			parserControl.testCancelled();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}

	@Override
	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName) throws SAXException {

	}

	@Override
	public void warning(SAXParseException e) throws SAXException {

	}

}
