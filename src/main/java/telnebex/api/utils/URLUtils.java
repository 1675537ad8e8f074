package telnebex.api.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers. A method URL is the object's URL followed by "?" and the method query.
 */
public class URLUtils {

	/**
	 * The scheme, host and port of url, without path or query.
	 */
	public static URL getServer(URL url) throws MalformedURLException {
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
	}

	/**
	 * url moved onto the scheme, host and port of server; path, query and reference are kept.
	 */
	public static URL replace(URL url, URL server) throws MalformedURLException {
		String file = url.getFile();
		if (url.getRef() != null)
			file += "#" + url.getRef();
		return new URL(server.getProtocol(), server.getHost(), server.getPort(), file);
	}

	/**
	 * url with its host replaced by host.
	 */
	public static URL getURL(URL url, String host) throws MalformedURLException {
		String file = url.getFile();
		if (url.getRef() != null)
			file += "#" + url.getRef();
		return new URL(url.getProtocol(), host, url.getPort(), file);
	}

	/**
	 * url with scheme and host in lower case, without the scheme's default port and without a
	 * trailing "/".
	 */
	public static URL getNormalisedURL(URL url) throws MalformedURLException {
		int port = url.getPort();
		if (port == url.getDefaultPort())
			port = -1;
		String file = url.getFile();
		if (file.endsWith("/"))
			file = file.substring(0, file.length() - 1);
		return new URL(url.getProtocol().toLowerCase(), url.getHost().toLowerCase(), port, file);
	}

	public static String getQuery(URL url) {
		return url.getQuery();
	}

	/**
	 * The object part of a method URL: url without its query.
	 */
	public static URL getObj(URL url) throws MalformedURLException {
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
	}

	/**
	 * Escapes the characters that may not stand in a URL or an HTML attribute value (space, quotes,
	 * &lt;, &gt; and non-ASCII) as %XX of their UTF-8 bytes. null stays null.
	 */
	public static String escapeURL(String url) {
		if (url == null)
			return null;
		StringBuffer sb = new StringBuffer();
		try {
			byte[] bytes = url.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if (b <= ' ' || b >= 0x7f || b == '"' || b == '\'' || b == '<' || b == '>') {
					sb.append('%');
					sb.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
					sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				} else {
					sb.append((char) b);
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			return url;
		}
		return sb.toString();
	}

	/**
	 * url resolved against serverURL; a null url gives the server URL itself.
	 */
	public static URL completeURL(String serverURL, String url) throws MalformedURLException {
		URL server = new URL(serverURL);
		if (url == null)
			return server;
		return new URL(server, url);
	}
}
