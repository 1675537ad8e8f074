package telnebex.util;

import org.xml.sax.SAXException;

/**
 * Lets another thread stop a running parse: the handler calls testCancelled on its events.
 */
public class ParserControl {

	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Throws once cancel has been called, which ends the parse.
	 */
	public void testCancelled() throws SAXException {
		if (cancelled)
			throw new SAXException("Parsing cancelled");
	}
}
