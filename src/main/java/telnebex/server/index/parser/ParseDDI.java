package telnebex.server.index.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telnebex.server.index.handlers.ParseHandler;

/**
 * Parses a DDI file with an index handler. The parse is not validating and reads no external DTD
 * or entities; a failure is logged and leaves what the handler built so far.
 */
public class ParseDDI {

	private static Log logger = LogFactory.getLog(ParseDDI.class);

	public ParseDDI(ParseHandler handler, InputStream in) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, handler);
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
}
