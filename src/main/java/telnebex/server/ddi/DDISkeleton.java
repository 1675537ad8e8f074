/*
 * Copies an XML file into a gzip-compressed UTF-8 XML file as SAX events arrive. The public create
 * derives the output path, the private create opens the gzip stream, and parse writes the XML
 * declaration before running SAX with this handler. Text goes into elementBuffer, one buffer per
 * written open element, and is written before the next child tag or at the closing tag. A single
 * flag is set by a catgry start tag and cleared by the next catgry end tag, and every tag and text
 * between the two is dropped.
 */
package telnebex.server.ddi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import telnebex.server.admin.FileOp;
import telnebex.util.StringBufferStackFactory;
import telnebex.util.XmlTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes a gzipped copy of a DDI file with all category elements removed.
 */

public class DDISkeleton extends DefaultHandler {

	/**
	 * Set as a JVM-wide system property before parsing so that SAXParserFactory.newInstance picks
	 * this implementation class.
	 */
	protected String saxPropertyName = "javax.xml.parsers.SAXParserFactory";
	protected String saxParserFactory = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

	private StringBufferStackFactory elementBuffer;
	OutputStream stream;

	/**
	 * A plain flag rather than a depth count: it turns false at the first catgry end tag.
	 */
	private boolean insideCategory = false;

    /**
     * The output bytes and the declared encoding are always UTF-8, whatever encoding the input
     * uses.
     */
    private final String charsetName = "UTF-8";
	private String headerStart = "<?xml version=\"1.0\" encoding=\"";
	private String headerEnd = "\" ?>\n";

	private final String catgry = "catgry";

	byte[] whitespace;
	byte[] startAttr;
	byte[] startTag;
	byte[] endTag;
	byte[] endAttr;
	byte[] endTagStart;
	byte[] endTagEnd;

	private static Log logger = LogFactory.getLog(DDISkeleton.class);

	public DDISkeleton() {
		try {
			whitespace = " ".getBytes(charsetName);
			startAttr = "=\"".getBytes(charsetName);
			startTag = "<".getBytes(charsetName);
			endTag = ">".getBytes(charsetName);
			endAttr = "\" ".getBytes(charsetName);
			endTagStart = "</".getBytes(charsetName);
			endTagEnd = ">\n".getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			logger.error(e, e);
		}
	}

	public void create(File input) throws Exception {
		// Failures are logged inside the private create and rethrown.
		create(input, new File(FileOp.setExtension(input, "gz")));
	}

	private void create(File input, File output) {
		try {
			logger.debug("Writing skeleton file to " + output);
			FileOutputStream fileStream = new FileOutputStream(output);
			// Everything written is gzip-compressed on its way into the file.
			stream = new GZIPOutputStream(fileStream);
			elementBuffer = new StringBufferStackFactory();
			elementBuffer.pushNew(); // the document's own (empty) text, written before the root
			System.setProperty(saxPropertyName, saxParserFactory);
			parse(this, input);
			stream.flush();
			// close finishes the gzip stream by writing its trailer; without it the file would be
			// an incomplete archive.
			stream.close();
		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}

	private void parse(DefaultHandler handler, File input) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser saxParser = factory.newSAXParser();
			// The input is opened twice: once to read its declared encoding, and once as the
			// parser's input, which is then decoded with that encoding.
			String enc = XmlTree.getEncoding(getFileInputStream(input));
			InputSource inputSource = getInputSource(input);
			inputSource.setEncoding(enc);
			// The declaration always names UTF-8, which matches the bytes this class writes.
			stream.write(headerStart.getBytes(charsetName));
			stream.write(charsetName.getBytes(charsetName));
			stream.write(headerEnd.getBytes(charsetName));
			saxParser.parse(inputSource, handler);
		} catch (Throwable t) {
			logger.error(t, t);
			throw new RuntimeException(t);
		}
	}

	private InputSource getInputSource(File input) {
		return new InputSource(getFileInputStream(input));
	}

	private FileInputStream getFileInputStream(File input) {
		try {
			return new FileInputStream(input);
		} catch (FileNotFoundException e) {
			logger.error(e, e);
		} catch (IOException e) {
			logger.error(e, e);
		}
		return null;
	}

	/*
	 * ContentHandler Methods -------------------------------------------------
	 */

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			// The catgry tag itself is not written, and no buffer is pushed for it or for anything
			// inside it.
			if (qName.equals(catgry)) {
				insideCategory = true;
				return;
			} else if (insideCategory) {
				return;
			}
			// The parent's text so far (unless only indentation) comes before the child, so mixed
			// content keeps its order and its spaces.
			StringBuffer text = elementBuffer.peek();
			if (text.toString().trim().length() > 0) {
				stream.write(escape(text.toString()).getBytes(charsetName));
			}
			// Cleared even when it holds only whitespace, so indentation between tags never
			// reaches the output.
			text.setLength(0);
			// This element's own text buffer, popped in endElement.
			elementBuffer.pushNew();
			stream.write(startTag);
			stream.write(qName.getBytes(charsetName));
			flushAttributes(attributes);
			stream.write(endTag);
		} catch (IOException e) {
			logger.error(e, e);
		}
	}

	/**
	 * Writes a space, then each escaped name="value" pair followed by a space, e.g. <x a="1" b="2"
	 * >. A failed write of one attribute is logged, and the remaining attributes are still tried.
	 */
	private void flushAttributes(Attributes attributes) {
		if ((attributes == null) || (attributes.getLength() == 0)) {
			return;
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			try {
				if (i == 0) {
					stream.write(whitespace);
				}
				stream.write(escape(attributes.getQName(i)).getBytes(charsetName));
				stream.write(startAttr);
				stream.write(escape(attributes.getValue(i)).getBytes(charsetName));
				stream.write(endAttr);
			} catch (IOException e) {
				logger.error(e, e);
			}

		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Mirrors startElement: catgry and anything inside it pushed no buffer, so nothing is
		// popped here.
		if (qName.equals(catgry)) {
			insideCategory = false;
			return;
		} else if (insideCategory) {
			return;
		}
		try {
			//tag may have data				
			String text = elementBuffer.pop().toString();
			if (text != null && text.length() > 0) {
				stream.write(escape(text.trim()).getBytes(charsetName));
			}
			stream.write(endTagStart);
			stream.write(qName.getBytes(charsetName));
			stream.write(endTagEnd);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * Escapes the five XML special characters, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private String escape(String s) {
		StringBuffer buffer = new StringBuffer();
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			case '\'':
				buffer.append("&#39;");
				break;
			case '&':
				buffer.append("&amp;");
				break;
			default:
				buffer.append(c);
				break;
			}
		}
		return buffer.toString();
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {
		// text inside categories is dropped
		if (insideCategory) {
			return;
		}

		// One run of text may arrive over several calls, so it is appended to the buffer of the
		// innermost written element.
		elementBuffer.peek().append(buf, offset, len);
	}
}
