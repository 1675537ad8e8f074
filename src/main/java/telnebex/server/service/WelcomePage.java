/*
 * Opens the server's start page in the desktop browser once the server responds. main sends stdout
 * and stderr to the configuration log, then gives a WELCOME ClassExecutor the canonical server URL
 * and a timeout and runs it. The constructor connects, either waiting or checking immediately, and
 * opens the page only if that connection succeeds.
 */
package telnebex.server.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import telnebex.server.configuration.ConfigurationTool;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.BrowserLauncher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WelcomePage extends TelnebexConnection
{
  private static Log logger  = LogFactory.getLog(WelcomePage.class);

  public static void main(String[] argv)
  {
    File stdoutFile = getConfigLogFile();
    // Both streams append to the same log file; if opening it fails, the error is logged and
    // output stays on the console.
    try{System.setOut( new PrintStream(new FileOutputStream(stdoutFile, true))); // true for append
            System.setErr( new PrintStream(new FileOutputStream(stdoutFile, true))); } // true for append
    catch (IOException ioe) { logger.error(ioe,ioe); }

    setStandAlone();
    // executor type 2 opens the welcome page
    ClassExecutor welcome = new ClassExecutor(ClassExecutor.WELCOME, null);
    welcome.timeout       = _timeoutMi;// two minutes

    // If the URL lookup throws, the error is logged and execute still runs without a page set.
    try { welcome.page  = getCanonicalServerURL(); }
    catch (Exception e) { logger.error(e,e); }

    welcome.execute();
  }

  public WelcomePage(boolean waitFor, int timeout, URL page, ConfigurationTool ct)
  {
    this.ct = ct;
    // waitFor chooses between the _wait and _immediate connection modes passed to connect.
    int wait = waitFor? _wait : _immediate;
    boolean connected     = connect(wait, timeout, ct, page);

    // The browser opens only after a successful connection; errors while launching it are logged,
    // not thrown.
    if (connected) {
      try
      {
        debugStatus(ServerTranslation.translate( 969, new Object[]{page}));
        BrowserLauncher.openURL(page);
        debugStatus(ServerTranslation.translate( 970, new Object[]{page}) );
      }
      catch (Exception e) { logger.error(e,e); }
    }
  }
}
