/*
 * Copies a DDI XML file into a trimmed UTF-8 XML file and drops docDscr and otherMat completely.
 * Under stdyDscr it keeps only the study title and ID, and under dataDscr only each nCube's labl
 * and location. Elements outside those branches are copied, with blank text dropped and closing
 * text trimmed. elementStack holds the open tag names, and getCurrentPath joins them into a path
 * that is compared with the string constants. The inside flags are set on matching start tags and
 * cleared on matching end tags. A tag is written only when the same skip tests pass at its start
 * and at its end, and elementBuffer holds one text buffer per written open element, so the written
 * tags and the buffers stay paired.
 */
package telnebex.server.ddi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import telnebex.util.StringBufferStackFactory;
import telnebex.util.XmlTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Strip out all of the DDI schedule markup elements;
 * <pre>
 * &lt;codeBook&gt;&lt;stdyDscr&gt;&lt;citation&gt;&lt;titlStmt&gt;&lt;titl&gt;
 * &lt;codeBook&gt;&lt;stdyDscr&gt;&lt;citation&gt;&lt;titlStmt&gt;&lt;IDNo&gt;
 * &lt;codeBook&gt;&lt;stdyDscr&gt;&lt;citation&gt;&lt;titlStmt&gt;ALL
 * &lt;codeBook&gt;&lt;stdyDscr&gt;&lt;citation&gt;ALL (except for above)
 * &lt;codeBook&gt;&lt;stdyDscr&gt;ALL ( except for above)
 * &lt;codeBook&gt;&lt;dataDscr&gt;&lt;nCube&gt;&lt;labl&gt;
 * &lt;codeBook&gt;&lt;dataDscr&gt;&lt;nCube&gt;&lt;location&gt;
 * &lt;codeBook&gt;&lt;dataDscr&gt;&lt;nCube&gt;ALL (except for above)
 * &lt;codeBook&gt;&lt;dataDscr&gt;&lt;ALL (except the above)
 * &lt;codeBook&gt;&lt;otherMat&gt;
 * &lt;codeBook&gt;&lt;docDscr&gt;
 * </pre>
 */

public class DDISchedule extends DefaultHandler {

	/**
	 * execute sets this system property to the class below before parsing so that
	 * SAXParserFactory.newInstance picks that implementation; the property is JVM-wide, so later
	 * newInstance calls elsewhere in the process get it too.
	 */
	protected String saxPropertyName = "javax.xml.parsers.SAXParserFactory";

	protected String saxParserFactory = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

	/**
	 * One text buffer per written open element, plus one at the bottom for the document level;
	 * characters appends to the top one.
	 */
	private StringBufferStackFactory elementBuffer;

	/**
	 * Output for the current run, opened by execute.
	 */
	OutputStream stream;

    /**
     * The output is always encoded and declared in this charset, whatever encoding the input uses.
     */
    private final String charsetName = "UTF-8";
	private String headerStart = "<?xml version=\"1.0\" encoding=\"";
	private String headerEnd = "\" ?>\n";

	// only data in these schedule paths are preserved in the resulting ddi
	// stripped file.
	//    -- paths which can contain data.

	private Stack<String> elementStack;

	/**
	 * Markup fragments encoded once in the constructor; an attribute is written as name,
	 * startAttr, value, endAttr, and every closing tag ends with a line break.
	 */
	byte[] whitespace;
	byte[] startAttr;
	byte[] startTag;
	byte[] endTag;
	byte[] endAttr;
	byte[] endTagStart;
	byte[] endTagEnd;

	/**
	 * Each flag is true between the start and end tags of the path in its matching constant, e.g.
	 * insideStdytitle for a titl directly under titlStmt.
	 */
	private boolean insideStdytitle = false;
	private boolean insideStdyidno = false;
	private boolean insideCubelocn = false;
	private boolean insideCubelabl = false;
	private boolean insideDocdscr = false;
	private boolean insideOthermat = false;
	private boolean insideStdydscr = false;
	private boolean insideDatadscr = false;

	private final String stdytitle = "<codeBook><stdyDscr><citation><titlStmt><titl>";
	private final String stdyidno = "<codeBook><stdyDscr><citation><titlStmt><IDNo>";
	private final String stdytitlStmt = "<codeBook><stdyDscr><citation><titlStmt>";
	private final String stdycitation = "<codeBook><stdyDscr><citation>";
	private final String cubelocn = "<codeBook><dataDscr><nCube><location>";
	private final String cubelabl = "<codeBook><dataDscr><nCube><labl>";
	private final String cube = "<codeBook><dataDscr><nCube>";
	private final String docdscr = "<codeBook><docDscr>";
	private final String othermat = "<codeBook><otherMat>";
	private final String stdydscr = "<codeBook><stdyDscr>";
	private final String datadscr = "<codeBook><dataDscr>";

	private static Log logger = LogFactory.getLog(DDISchedule.class);

	public DDISchedule() {
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run.
			whitespace = " ".getBytes(charsetName);
			startAttr = "=\"".getBytes(charsetName);
			startTag = "<".getBytes(charsetName);
			endTag = ">".getBytes(charsetName);
			endAttr = "\" ".getBytes(charsetName);
			endTagStart = "</".getBytes(charsetName);
			endTagEnd = ">\n".getBytes(charsetName);
			elementStack = new Stack<String>();
		} catch (UnsupportedEncodingException e) {
			logger.error(e, e);
		}
	}

	/**
	 * Failures are logged inside execute and rethrown.
	 */
	public void create(File input, File output) throws Exception {
		execute(input, output);
	}

	private void execute(File input, File output) {
		try {
			logger.debug("Reading input file from " + input);
			logger.debug("Writing output file to " + output);
			// Opened before parse because parse writes the XML declaration to it.
			stream = new FileOutputStream(output);
			elementBuffer = new StringBufferStackFactory();
			elementBuffer.pushNew(); // the document's own (empty) text, written before the root
			System.setProperty(saxPropertyName, saxParserFactory);
			parse(this, input);
			// Reached only when the parse succeeded; on failure the exception is logged and
			// rethrown as a RuntimeException.
			stream.flush();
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
			SAXParser saxParser = factory.newSAXParser();
			// The input is opened twice: once to detect its declared encoding, and once for the
			// parser, which is then told to decode with that encoding.
			String enc = XmlTree.getEncoding(getFileInputStream(input));
			InputSource inputSource = getInputSource(input);
			inputSource.setEncoding(enc);
			// Writes <?xml version="1.0" encoding="UTF-8" ?> and a newline before any element.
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

	/**
	 * Returns null when the file cannot be opened; the caller's parse then fails.
	 */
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
			// The path is pushed before any test and popped in endElement's finally block, so the
			// path stack tracks every element, written or not.
			push(qName);
			String currentPath = getCurrentPath();
			// docDscr and otherMat return at once, so not even their own tags are written.
			if (currentPath.equals(docdscr)) {
				insideDocdscr = true;
				return;
			}
			if (currentPath.equals(othermat)) {
				insideOthermat = true;
				return;
			}
			// No return here: stdyDscr, dataDscr and the kept leaf elements still go through the
			// skip tests and the write below.
			if (currentPath.equals(stdydscr)) {
				insideStdydscr = true;
			}
			if (currentPath.equals(datadscr)) {
				insideDatadscr = true;
			}
			if (currentPath.equals(stdytitle)) {
				insideStdytitle = true;
			}
			if (currentPath.equals(stdyidno)) {
				insideStdyidno = true;
			}
			if (currentPath.equals(cubelocn)) {
				insideCubelocn = true;
			}
			if (currentPath.equals(cubelabl)) {
				insideCubelabl = true;
			}

			// if we are in the docdscr or othermat elements then we don't need
			// to do anything
			if (insideDocdscr || insideOthermat) {
				return;

			} else if (insideStdydscr && (!insideStdytitle) && (!insideStdyidno)
					&& !currentPath.equals("<codeBook><stdyDscr>")
					&& !currentPath.equals("<codeBook><stdyDscr><citation>")
					&& !currentPath.equals("<codeBook><stdyDscr><citation><titlStmt>")
			) {

				// Inside stdyDscr, only the stdyDscr, citation and titlStmt tags on the way to the
				// title are written, plus titl or IDNo with everything below them; e.g.
				// <codeBook><stdyDscr><stdyInfo> returns here.
				return;
			} else if (insideDatadscr && (!insideCubelocn) && (!insideCubelabl)
					&& !currentPath.equals("<codeBook><dataDscr>")
					&& !currentPath.equals("<codeBook><dataDscr><nCube>")) {
				// Inside dataDscr, only dataDscr, each nCube, and the labl or location subtree of
				// an nCube are written; e.g. <codeBook><dataDscr><var> returns here.
				return;
			}
			// The parent's text so far (unless only indentation) comes before the child, so mixed
			// content keeps its order and its spaces.
			StringBuffer text = elementBuffer.peek();
			if (text.toString().trim().length() > 0) {
				stream.write(escape(text.toString()).getBytes(charsetName));
			}
			// Cleared whether or not it was written, so blank indentation is dropped and text that
			// was already written is not repeated at the parent's end.
			text.setLength(0);
			// A fresh buffer for this element's own text; endElement pops it.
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
	 * Two attributes ID="s1" and lang="en" produce a leading space, then each pair followed by a
	 * space, so the tag reads <x ID="s1" lang="en" >. An IOException on one attribute is logged
	 * and the loop moves on to the next.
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
		try {
			// The path still includes this element, because pop runs only in the finally block.
			String currentPath = getCurrentPath();
			// Matches the early return in startElement: no buffer was pushed and no tag was
			// written for these, so nothing is popped or written here.
			if (currentPath.equals(docdscr)) {
				insideDocdscr = false;
				return;
			}
			if (currentPath.equals(othermat)) {
				insideOthermat = false;
				return;
			}
			// if we are in the docdscr or othermat elements then we don't need
			// to do anything
			if (insideDocdscr || insideOthermat) {
				return;

			} else if (insideStdydscr && (!insideStdytitle) && (!insideStdyidno)
					&& !currentPath.equals("<codeBook><stdyDscr>")
					&& !currentPath.equals("<codeBook><stdyDscr><citation>")
					&& !currentPath.equals("<codeBook><stdyDscr><citation><titlStmt>")) {

				return;

			} else if (insideDatadscr && (!insideCubelocn) && (!insideCubelabl)
					&& !currentPath.equals("<codeBook><dataDscr>")
					&& !currentPath.equals("<codeBook><dataDscr><nCube>")) {
				return;
			}
			//tag may have data				
			String text = elementBuffer.pop().toString();
			if (text != null && text.length() > 0) {
				stream.write(escape(text.trim()).getBytes(charsetName));
			}
			stream.write(endTagStart);
			stream.write(qName.getBytes(charsetName));
			stream.write(endTagEnd);
			// Cleared after the closing tag is written, so the skip tests above still treated the
			// element as kept.
			if (currentPath.equals(stdydscr)) {
				insideStdydscr = false;
			}
			if (currentPath.equals(datadscr)) {
				insideDatadscr = false;
			}
			if (currentPath.equals(stdytitle)) {
				insideStdytitle = false;
			}
			if (currentPath.equals(stdyidno)) {
				insideStdyidno = false;
			}
			if (currentPath.equals(cubelocn)) {
				insideCubelocn = false;
			}
			if (currentPath.equals(cubelabl)) {
				insideCubelabl = false;
			}
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			pop(); // always leave the element path, even on error
		}
	}

	/**
	 * Escapes the five XML special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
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
		// we only need the char data for: title, id, location and label
		if (insideDocdscr || insideOthermat) {
			return;
		} else if (insideStdydscr && (!insideStdytitle) && (!insideStdyidno)) {

			// Text anywhere in stdyDscr outside titl and IDNo is dropped, including text placed
			// directly in citation or titlStmt.
			return;
		} else if (insideDatadscr && (!insideCubelocn) && (!insideCubelabl)) {
			// Likewise, inside dataDscr only labl and location text is kept.
			return;
		}

		// Appends to the buffer of the innermost written element; one run of text may arrive over
		// several calls.
		elementBuffer.peek().append(buf, offset, len);
	}

	private void push(String element) {
		// Stores the marker form, e.g. codeBook becomes "<codeBook>", so the joined path can be
		// compared with the constants.
		elementStack.add("<" + element + ">");
	}

	private void pop() {
		if (!elementStack.empty()) {
			elementStack.pop();
		}
	}

	private String getCurrentPath() {
		// Joins the entries from bottom to top, e.g. <codeBook> then <dataDscr> give
		// "<codeBook><dataDscr>"; the path is rebuilt on every start and end tag.
		Enumeration e = elementStack.elements();
		StringBuffer path = new StringBuffer();
		while (e.hasMoreElements()) {
			path.append((String) e.nextElement());
		}
		return path.toString();
	}
}
