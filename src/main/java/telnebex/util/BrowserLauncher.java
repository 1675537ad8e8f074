package telnebex.util;

import java.net.URL;

/**
 * Opens a page in the system's web browser, through BrowserControl.
 */
public class BrowserLauncher {

	public static void openURL(URL url) throws Exception {
		BrowserControl.displayURL(url);
	}

	/**
	 * url may also be a file path.
	 */
	public static void openURL(String url) throws Exception {
		BrowserControl.displayURL(url);
	}
}
