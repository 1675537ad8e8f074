package telnebex.api.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Facts about the machine and the program running on it.
 */
public class Host {

	private static long lastID = 0;

	/**
	 * The text of a resource bundled with the program, looked up by name from the root of the
	 * class path (e.g. "login.html").
	 */
	public static String getResourceContent(String name) throws IOException {
		InputStream in = Host.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
			throw new FileNotFoundException("Resource not found: " + name);
		return FileUtils.readAll(in);
	}

	/**
	 * The name of the host the program runs on, "localhost" if it cannot be found.
	 */
	public static String getCaller() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	/**
	 * A number never given out before by this program: the current time in ms, or one more than
	 * the last one.
	 */
	public static synchronized long getUniqueID() {
		long id = System.currentTimeMillis();
		if (id <= lastID)
			id = lastID + 1;
		lastID = id;
		return id;
	}
}
