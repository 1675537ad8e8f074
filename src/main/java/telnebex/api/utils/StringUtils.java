package telnebex.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

/**
 * String helpers shared by the server, the tools and the API.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Replaces every occurrence of search by repl, literally (no patterns). A null or empty search
	 * leaves the text as it is.
	 */
	public static String replace(String text, String search, String repl) {
		if (text == null || search == null || search.length() == 0)
			return text;
		if (repl == null)
			repl = "";
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos = text.indexOf(search);
		while (pos >= 0) {
			sb.append(text.substring(start, pos)).append(repl);
			start = pos + search.length();
			pos = text.indexOf(search, start);
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	/**
	 * True for null, "" and strings made of whitespace only.
	 */
	public static boolean isWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * The elements joined by single spaces, e.g. {"a","b"} gives "a b".
	 */
	public static String toString(Object[] a) {
		if (a == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(a[i]);
		}
		return sb.toString();
	}

	public static String arrayToString(String[] a, String prefix, String suffix, String sep) {
		return arrayToString(a, prefix, suffix, sep, 0);
	}

	/**
	 * Each element from startIndex on, wrapped in prefix and suffix and joined by sep.
	 */
	public static String arrayToString(String[] a, String prefix, String suffix, String sep, int startIndex) {
		StringBuffer sb = new StringBuffer();
		for (int i = startIndex; i < a.length; i++) {
			if (i > startIndex)
				sb.append(sep);
			sb.append(prefix).append(a[i]).append(suffix);
		}
		return sb.toString();
	}

	/**
	 * One byte per char (the low 8 bits), the inverse of bytesToString.
	 */
	public static byte[] stringToBytes(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	/**
	 * One char per byte (0-255), so any byte sequence survives the round trip.
	 */
	public static String bytesToString(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++)
			c[i] = (char) (b[i] & 0xff);
		return new String(c);
	}

	public static int indexOfIgnoreCase(String s, String sub) {
		return s.toLowerCase().indexOf(sub.toLowerCase());
	}

	/**
	 * Index of the first of the comma separated patterns found in s, ignoring case; -1 if none is
	 * found or patterns is null.
	 */
	public static int indexOfIgnoreCases(String s, String patterns) {
		if (s == null || patterns == null)
			return -1;
		StringTokenizer st = new StringTokenizer(patterns, ",");
		while (st.hasMoreTokens()) {
			String pattern = st.nextToken().trim();
			if (pattern.length() == 0)
				continue;
			int pos = indexOfIgnoreCase(s, pattern);
			if (pos >= 0)
				return pos;
		}
		return -1;
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0)
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static String uncapitalize(String s) {
		if (s == null || s.length() == 0)
			return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	public static String firstUp(String s) {
		return capitalize(s);
	}

	/**
	 * Escapes the HTML special characters &amp; &lt; &gt; and &quot;.
	 */
	public static String htmlEscape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Characters outside ISO-8859-1 become \\uXXXX, as in a .properties file.
	 */
	public static String unicodeEscape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0xff) {
				String hex = Integer.toHexString(c).toUpperCase();
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean isISOLatin1(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) > 0xff)
				return false;
		return true;
	}

	/**
	 * The stack trace as text; with causes false only the exception's own line.
	 */
	public static String getStackTrace(Exception e, boolean causes) {
		if (!causes)
			return e.toString();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Parses value as a URI (an id such as "S1" is a relative one); the URL it names when it is
	 * absolute, else null. The exception names the label.
	 */
	public static URL parseURL(String label, String value) throws Exception {
		try {
			URI uri = new URI(value);
			return uri.isAbsolute() ? uri.toURL() : null;
		} catch (Exception e) {
			throw new Exception(label + " '" + value + "' is not a valid URL: " + e.getMessage());
		}
	}

	/**
	 * The UTF-8 bytes of the string, gzipped.
	 */
	public static byte[] compress(String s) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(bytes);
		zip.write(s.getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}
}
