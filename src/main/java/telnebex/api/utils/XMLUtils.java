package telnebex.api.utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public class XMLUtils {

	/**
	 * The encoding the program reads and writes XML in.
	 */
	public static String defaultEncoding = "UTF-8";

	/**
	 * Parses an XML string into a DOM document, namespace aware or not.
	 */
	public static Document parseDocument(String xml, boolean namespaceAware) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The "&lt;?xml ... ?&gt;" declaration found in line, or null.
	 */
	public static String getXMLDecl(String line) {
		if (line == null)
			return null;
		int start = line.indexOf("<?xml");
		if (start < 0)
			return null;
		int end = line.indexOf("?>", start);
		if (end < 0)
			return null;
		return line.substring(start, end + 2);
	}

	/**
	 * The value of attr in an XML declaration, e.g. "UTF-8" for encoding, or null.
	 */
	public static String scanXMLDecl(String decl, String attr) {
		int pos = decl.indexOf(attr);
		while (pos >= 0) {
			int i = pos + attr.length();
			while (i < decl.length() && Character.isWhitespace(decl.charAt(i)))
				i++;
			if (i < decl.length() && decl.charAt(i) == '=') {
				i++;
				while (i < decl.length() && Character.isWhitespace(decl.charAt(i)))
					i++;
				if (i < decl.length()) {
					char quote = decl.charAt(i);
					int end = decl.indexOf(quote, i + 1);
					if ((quote == '"' || quote == '\'') && end > 0)
						return decl.substring(i + 1, end);
				}
			}
			pos = decl.indexOf(attr, pos + 1);
		}
		return null;
	}
}
