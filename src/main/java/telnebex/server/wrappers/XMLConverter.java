package telnebex.server.wrappers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import telnebex.server.ddi.DBAdaptor;
import telnebex.server.ddi.DDINode;
import telnebex.server.ddi.DDIParser;
import telnebex.server.ddi.DDIParserController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a class to convert an XML document to HTML according to a template
 * 
 * @see HTMLTemplate
 * @see HTMLData
 */
public class XMLConverter implements DDIParserController {


	// instance variables
	protected InputStream xmlfile;
	/**
	 * currentSection starts at the root; add moves it down one level and end moves it back up.
	 */
	protected HTMLData data = new HTMLData();
	protected HTMLData currentSection = data;
	protected HTMLTemplate template;


	private static Log logger = LogFactory.getLog(XMLConverter.class);


	/** turn this class into an executable class with commandline args */
	public static void main(String argv[]) {
		// Exactly three arguments are required; otherwise the process exits with status 1.
		if (argv.length != 3) {
			System.err.println("usage: java Schema2XML <xml file> <html template file> <output file>");
			System.exit(1);
		} else {
			// now process the arguments
			XMLConverter xml = new XMLConverter(argv[0], argv[1]);
			try {
				System.out.println("Output file: " + argv[2]);
				FileOutputStream fos = new FileOutputStream(new File(argv[2]));
				try {
					xml.fill(fos);
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}


	/**
	 * @return null because we have no access to a database
	 * @see telnebex.server.ddi.DDIParserController#getAdaptor()
	 */
	public DBAdaptor getAdaptor() {
		return null;
	}


	public void setDelimiter(char c) {
		// Needs a template; after the no-arg constructor the template is null.
		template.setDelimiter(c);
	}


	public XMLConverter() {
	}


	/**
	 * construct a XMLConverter
	 */
	public XMLConverter(String xmlFileName, String TemplateFileName) {
		// A failure here is only logged and leaves xmlfile or template null.
		try {
			xmlfile = new FileInputStream(new File(xmlFileName));
			template = new HTMLTemplate(TemplateFileName);
		} catch (Exception ex) {
			logger.error(ex, ex);
		}
	}
	
	/**
	 * construct a XMLConverter
	 */
	public XMLConverter(InputStream xmlfile, InputStream htmlfile) {
		try {
			this.xmlfile = xmlfile;
			template = new HTMLTemplate(htmlfile);
		} catch (Exception ex) {
			logger.error(ex, ex);
		}
	}


	/**
	 * This method is the main interface for XMLConverter<p> it
	 * will read the XML file (using a callback parser) and transform
	 * the XML document code to HTML according to the template
	 * @return HTML file as a string
	 * @deprecated
	 */
	@Deprecated
	public String fill() throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		fill(outputStream);
		// Bytes are decoded with the platform default charset.
		return outputStream.toString();
	}


	/**
	 * This method is the main interface for XMLConverter<p> it
	 * will read the XML file (using a callback parser) and transform
	 * the XML document code to HTML according to the template
	 * @param os Stream to which the HTML will be written
	 */
	public void fill(OutputStream os) throws Exception {
		DDIParser parser = new DDIParser(this);
		// The whole document is parsed into the data tree before any output is written.
		parser.parse(xmlfile);
		template.fill(data, os);
	}


	/**
	 * Adds a new section for the node and makes it the current one.
	 * The node's text and attributes are stored as variables of the section.
	 *
	 * @param node
	 */
	public void add(DDINode node) {
		currentSection = currentSection.addSection(node.getName());

		// The node's text is stored under the node's own name, so @title@ inside a title section
		// yields its text. An attribute with the same name, added after it, overwrites it.
		currentSection.addVariable(node.getName(), node.getText());
		Iterator i = node.getAttributes();
		while (i.hasNext()) {
			String name = (String) i.next();
			currentSection.addVariable(name, node.getAttribute(name));
		}
	}


	/**
	 * This method is called by a parser when the current node in
	 * the XML document is ended.
	 *
	 * @param node
	 */
	public void end(DDINode node) {
		// Each end must match an add; one too many leaves currentSection null.
		currentSection = currentSection.getParent();
	}


	/**
	 * This method is called after parsing the XML document. No actions are
	 * done in this method.
	 */
	public void postProcessing() {
	}


	/**
	 * This method is called by a parser if a new Node in the DOM tree is
	 * encountered. No actions are done in this method.
	 *
	 * @param node
	 */
	public void start(DDINode node) {
	}

}
