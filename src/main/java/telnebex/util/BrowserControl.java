/*
 * Opens a URL in an external browser by starting an operating-system process. On Windows it hands
 * the URL to rundll32's URL handler. Elsewhere it tries a mozilla remote command, then starts
 * mozilla, and only if mozilla cannot be launched at all does it do the same with netscape.
 * Failures are logged and rethrown as plain Exceptions.
 */
package telnebex.util;

import java.io.IOException;
import java.net.URL;

import telnebex.api.utils.SystemProperties;
import telnebex.util.translation.Translation;

import org.apache.log4j.Logger;

/**
 * Opens a URL in the platform's external web browser.
 */
public class BrowserControl {

    private static Logger logger = Logger.getLogger(BrowserControl.class);

    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    private static final String UNIX_PATH = "netscape";
    private static final String UNIX_FLAG = "-remote openURL";

    /**
     * Converts the URL to its string form and delegates, so both overloads follow the same launch
     * path.
     */
    public static void displayURL(URL url) throws Exception {
        displayURL(url.toString());
    }

    public static void displayURL(String url) throws Exception{

        logger.debug("opening external url: " + url);
        boolean windows = SystemProperties.isWindowsPlatform();

        String cmd = null;
        try {
            if (windows) {
                cmd = WIN_PATH + " " + WIN_FLAG + " " + url;
                logger.debug("this must be windows cmd=" + cmd);
                // The array form of exec passes the URL as one argument, so spaces in it are not
                // split as a single command string would be.
                Runtime.getRuntime().exec(new String[] { WIN_PATH, WIN_FLAG, url });
            } else {
                logger.debug("this must be Unix");
                // The browser has to be running for the "-remote" command
                // to work. So, we try sending the command and check for an
                // exit value. If the exit command is 0, it worked, otherwise we
                // need to start the browser.
                try {
                    // cmd is used only in error messages, so it is set before each exec to name
                    // the last command tried.
                    cmd = "mozilla -remote openurl(" + url + ")";
                    Process p = null;
                    try {
                        p = Runtime.getRuntime().exec(new String[] { "mozilla", "-remote", "openurl(" + url + ")" });
                        // A nonzero exit from the remote call means no browser was running, so a
                        // new one is started and not waited for.
                        int exitCode = p.waitFor();
                        if (exitCode != 0) {
                            cmd = "mozilla " +  url;
                            p = Runtime.getRuntime().exec(new String[] { "mozilla", url });
                        }           
                    } catch(IOException e) {
                    }

                    // p is still null only when launching mozilla threw an IOException, which the
                    // inner catch swallows.
                    if (p==null) {
                        cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")";
                        String[] flagParts = UNIX_FLAG.split(" ");
                        p = Runtime.getRuntime().exec(new String[] { UNIX_PATH, flagParts[0], flagParts[1] + "(" + url + ")" });
                        // if the command failed, start a new Netscape browser
                        int exitCode = p.waitFor();
                        if (exitCode != 0) {

                            cmd = UNIX_PATH + " " + url;

                            p = Runtime.getRuntime().exec(new String[] { UNIX_PATH, url });
                        }
                    }

                } catch (InterruptedException x) {
                    Object[] params = new Object[] { cmd, x.getMessage() };
                    // The message comes from translation entry 32, with the command and the
                    // interrupt message as parameters.
                    throw new Exception(Translation.translate(32, params));
                }

            }
        } catch (IOException x) {
            Exception e = new Exception("Could not invoke browser, command=" + cmd + "\nCaught: " + x);
            logger.error(e, e);
            throw e;
        }
        logger.debug("done");
    }

    // manual testing
    public static void main(String [] args) throws Exception {
        BrowserControl.displayURL("http://www.javaworld.com");
    }
}
