package telnebex.server.index.handlers;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import telnebex.util.StringBufferStackFactory;

/**
 * Base of the SAX handlers that turn a DDI file into Lucene documents. Subclasses push a text
 * buffer and the element name at each start tag and pop both at the end tag.
 */
public abstract class ParseHandler extends DefaultHandler {

	/**
	 * Names of the study document's fields that each section or variable document sets for
	 * itself.
	 */
	private static final String[] OWN_FIELDS = { "type", "label" };

	/**
	 * One text buffer for each open element.
	 */
	protected StringBufferStackFactory content = new StringBufferStackFactory();

	/**
	 * The names of the open elements.
	 */
	protected Stack stack = new Stack();

	public void characters(char[] ch, int start, int length) throws SAXException {
		content.peek().append(ch, start, length);
	}

	/**
	 * The names of the open elements joined by ".", e.g. "codeBook.stdyDscr.citation".
	 */
	public String getCurrentPath() {
		StringBuffer path = new StringBuffer();
		for (Enumeration e = stack.elements(); e.hasMoreElements();) {
			if (path.length() > 0)
				path.append('.');
			path.append(e.nextElement());
		}
		return path.toString();
	}

	/**
	 * Pops the text of the element that ends, trimmed.
	 */
	public String getNodeContentFromStack() {
		return content.pop().toString().trim();
	}

	/**
	 * Copies the study document's fields into target, except those target sets itself (type,
	 * label), so a section or variable is also found by its study's metadata.
	 */
	public void addAllFieldsFromStudy(Document target, Document studyDoc) {
		for (Iterator i = studyDoc.getFields().iterator(); i.hasNext();) {
			Fieldable field = (Fieldable) i.next();
			boolean own = false;
			for (int j = 0; j < OWN_FIELDS.length; j++)
				if (OWN_FIELDS[j].equals(field.name()))
					own = true;
			if (!own)
				target.add(field);
		}
	}
}
