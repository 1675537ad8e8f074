package telnebex.util;

import java.util.Stack;

/**
 * A stack of text buffers, one for each open XML element, so that a SAX handler collects each
 * element's text apart from its children's.
 */
public class StringBufferStackFactory {

	private Stack<StringBuffer> stack = new Stack<StringBuffer>();

	/**
	 * Pushes a new, empty buffer.
	 */
	public void pushNew() {
		stack.push(new StringBuffer());
	}

	public StringBuffer pop() {
		return stack.pop();
	}

	public StringBuffer peek() {
		return stack.peek();
	}
}
