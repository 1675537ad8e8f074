package telnebex.util;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public class VoidOutputStream extends OutputStream {

	public void write(int b) {
	}

	public void write(byte[] b, int off, int len) {
	}
}
