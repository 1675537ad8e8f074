package telnebex.server.service;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;

import telnebex.api.utils.Timer;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.ConfigurationTool;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.security.TelnebexHostnameVerifier;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes care of the connection to the Telnebex server.
 */
public class TelnebexConnection extends TelnebexConfig {
	
	/**
	 * Delays and timeouts in milliseconds; the boolean constructor pairs _wait with _timeoutHi and
	 * _immediate with _timeoutLo.
	 */
	public static final int _immediate = 0; 
	public static final int _wait = 10000;
	public static final int _timeoutLo=5000;		// 5 seconds
	public static final int _timeoutMi=120000;		// 2 minutes
	public static final int _timeoutHi=300000;		// 5 minutes
	
	static final int  delay = 3000; // the amount of time to wait before testing if server is up (used as 'sleep')

	boolean connected = false;

	static TelnebexHostnameVerifier hostnameVerifier = new TelnebexHostnameVerifier(); 


	// Logging
	private static Log logger = LogFactory.getLog(TelnebexConnection.class);

	public ConfigurationTool ct;

	static {
		// Runs once at class load, so the proxy system properties are set before any connection
		// from this class is opened.
		Init();
	}

	public static void Init() {  
		setProxies(
			getProperty(JAVA_HTTPPROXYHOST),
			getProperty(JAVA_HTTPPROXYPORT),
			getProperty(JAVA_SOCKSPROXYHOST),
			getProperty(JAVA_SOCKSPROXYPORT));
	}

	/**
	 * Arguments are positional and optional: home, wait, timeout, with the last two in ms. If a
	 * number fails to parse, the error is logged and the remaining defaults stay (20000 ms wait,
	 * 300000 ms timeout), but a home already read is kept.
	 */
	public static void main(String[] argv) {
	  // parse the command line arguments or set defaults
		int wait = 20000;
		int timeout = 5*60*1000; // 5 minutes
		String home = "";
		try {
		  switch (argv.length) {
				case 0:
						break;
				case 1: home	= argv[0].trim();				
						break;
				case 2: home	= argv[0].trim();
						wait	= Integer.parseInt(argv[1].trim());
						break;
				case 3: home	= argv[0].trim();
						wait	= Integer.parseInt(argv[1].trim());
						timeout	= Integer.parseInt(argv[2].trim());
						break;
				default:
						// More than three arguments exits with status 1 before any connection
						// attempt.
						new TelnebexConnection ().quit("Usage: java TelnebexConnection [home] [wait] [timeout] (in milliseconds)");
		  }
		} catch (Exception e) {
			logger.error(e, e);
		}
		
		// An empty home keeps the configured server home.
		if (!home.equals("")) {
			TelnebexProperties.setServerHome(home);
		}
		setStandAlone();
		// Takes the deployment baseline before connecting, so a redeploy during startup is
		// detected in connect.
		KeepAliveThread.reset();  //sets up initial values so we can compare later
		
		TelnebexConnection nc = new TelnebexConnection (wait, timeout, null);
		// Exit status 1 signals that no connection was made within the timeout.
		if (!nc.connected) System.exit(1);
  }

		
	public TelnebexConnection() {}

	public TelnebexConnection(int wait, int timeout) {
		try {
			// connect sets the connected field itself, even though this constructor ignores its
			// return value.
			connect(wait, timeout, null, getServerURL());
			} catch (Exception e) {
				debugStatus(e.getMessage());
			}
	}

	public TelnebexConnection(boolean waitFor, ConfigurationTool ct) {
		this.ct = ct;
		
		try {
			URL page = getServerURL();
			// With waitFor, a long pass (10 s sleep, 5 min per URL) runs first, then an immediate
			// 5 s pass. The connected field ends up with the result of the second call.
			if (waitFor) connect( _wait,_timeoutHi,ct,page );
			connect( _immediate,_timeoutLo,ct,page );
		} catch (Exception e) {
			debugStatus(e.getMessage());
		}
	}

	public TelnebexConnection(int wait, int timeout, ConfigurationTool ct) {
		this.ct = ct;
		try {
			connected = connect(wait, timeout, ct, getServerURL());
		} catch (Exception e) {
			debugStatus(e.getMessage());
		}
	}


	/**
	 * establish a connection to the Telnebex server
	 * @param wait the time to sleep before attempting to load
	 * @param timeout the length of time to try connecting to the server before giving up
	 * @param ct the configuration tool object (can be null)
	 * @param page the page to test the connection of
	 * @return true if connected, false otherwise
	 */
	public boolean connect(int wait, int timeout, ConfigurationTool ct, URL page) {
		// Cleared first, so any exception below leaves the result false.
		connected = false;	
		
		// A zero stamp means no baseline exists, and the redeployment comparison below needs one.
		if (KeepAliveThread.getEarStamp() == 0) {
			KeepAliveThread.reset();  //sets up initial values so we can compare later
		}
		try {
			if (ct != null) {
				ct.signalJobStarted();
			}
			if (page == null) page = getServerURL();
			logger.debug("[TelnebexConnection");
			logger.debug ("Wait: " + wait + " Timeout: " + timeout);

			String msg;
			int count = 0;
			long start = System.currentTimeMillis ();
			long duration = 0;
			// Idles in 100 ms steps until wait ms have passed; a wait of 0 skips this loop. Both
			// times are cast to int before subtracting, and the wrapping subtraction still gives
			// the right elapsed time for any wait below about 24 days.
			while ( (duration)<wait ) {
				duration = (int)(new Date()).getTime() - (int) start;
				msg = "Waiting for server to start up";
				if (count++ > 200) count = 0;

				setStatus (msg);
				Thread.yield();
				Timer.sleep( 100 );
			
			}

			// Each waitForURL call throws after its own timeout, so the total time can reach
			// several timeouts. The loop ends only on success or an exception.
			do {
				waitForURL(getServerURL(), timeout);			
				waitForURL(getServerHomeURL(getServerURL()), timeout);
				// The webview wait page is polled only when both its WEB-INF directory and wait
				// JSP exist.
				if (getWebviewWebInfDir().exists() && getLightWaitJsp().exists()){
					waitForURL(getWebviewWaitURL(getServerURL()), timeout);
				}
				waitForURL(page, timeout);
				// connected only if nothing was redeployed while waiting
				if (getDeployEarFile().lastModified() <= KeepAliveThread.getEarStamp()  &&  getTelnebexJarFile().lastModified() <= KeepAliveThread.getJarStamp()) {
					connected = true;
					debugStatus(ServerTranslation.translate(964));
					if(ct!=null){ct.updateMenuEntries();}
					break;
				} else {
					logger.debug ("Detected server re-deployment, re-checking connections!");
					KeepAliveThread.reset();
					// Waits at least 9000 ms (3 × 3000) before checking every URL again, giving
					// the redeployed application time to start.
					Timer.sleep( Math.max(wait,3*delay));
				}
			} while(true);
		} catch (SSLHandshakeException se){
			logger.error(se,se);
			// ct may be null; the dialog then appears without a parent window.
			JOptionPane.showMessageDialog(ct, ServerTranslation.translate("ssl.handshake.problems"), ServerTranslation.translate("ssl.handshake.problems"), JOptionPane.WARNING_MESSAGE);
		}
		catch (Exception e) {
			String msg = ServerTranslation.translate("error.contacting.server");
			if (ct != null) {
				ct.setStatus (msg);
				JOptionPane.showMessageDialog(null, msg, ServerTranslation.translate(967), JOptionPane.WARNING_MESSAGE);
			}
			logger.error(e,e);
		}
		
		// Matches signalJobStarted above on both the success and failure paths.
		if (ct != null) {
			ct.signalJobFinished();
		}
		logger.debug("TelnebexConnection]");
		return connected;
	}

	/**
	 * Wait for a TCP connection to be established. This is important since a server might be listening to a port, but the servlet engine that should call back hasn't started yet.
	 * @param timeout the amount of time to wait before giving up
	 * @exception SSLHandshakeException if there are any problems with the SSL handshake
	 * @exception Exception if the connection can not be established within the timeout period
	 */
    public void waitForConnection (int timeout) throws SSLHandshakeException, Exception { 
		int duration = 0;
		int count = 0;
		String msg = ServerTranslation.translate("waiting.for.server.connection", new Object[]{getBindIP()+":"+getBindPort()} ); 
		debugStatus(msg);
	
		// Polls every 3000 ms and counts only sleep time; with timeout 5000, it gives up after two
		// sleeps (6000 ms).
		while (!TelnebexAdmin.serverIsUp()) { 
			if (count++ > 200) count = 0;
			setStatus (msg);
			Thread.yield();
			Timer.sleep( delay );

			duration += delay;
			if (duration >= timeout) {
				msg = ServerTranslation.translate(232);
				debugStatus(msg);
				throw new Exception (msg);
			}
		}
    }

	/**
	 * Waits for a URL to be available
	 * @param url the URL to wait for
	 * @param timeout the amount of time to wait before giving up
	 * @exception Exception if the connection can not be established within the timeout period
	 */
	public void waitForURL(URL url, int timeout) throws Exception { 
			// Each exit path below calls signalJobFinished once to match this call.
			if (ct != null) {
				logger.debug("Starting new waitForURL process");
				ct.signalJobStarted();
			}
			int duration = 0;
			int count = 0;
			String msg = ServerTranslation.translate("waiting.for.server.connection",new Object[]{url});
			debugStatus(msg);
			do {
				if (count++ > 200) count = 0;
				setStatus (msg);
				try {
					// Only http and https are polled. Any other protocol throws, the catch below
					// logs it, and the request is retried until the timeout.
					if (url.getProtocol().equals("http")){
						HttpURLConnection connect = (HttpURLConnection) url.openConnection();
						int code = connect.getResponseCode();
						connect.disconnect();
						// a 505 response also counts as the server being reachable
						if (code == HttpURLConnection.HTTP_OK || 
								code == HttpURLConnection.HTTP_MOVED_TEMP || 
								code == HttpURLConnection.HTTP_VERSION){
							if (ct != null) {
								ct.signalJobFinished();
								logger.debug("Ending waitForURL process");
							}
							return;
						}
					}
					else if (url.getProtocol().equals("https")) {
						HttpsURLConnection connect = (HttpsURLConnection) url.openConnection();
						// Set on every https connection before the response code is read.
						connect.setHostnameVerifier(hostnameVerifier);
						int code = connect.getResponseCode();
						connect.disconnect();
						if (code == HttpURLConnection.HTTP_OK ||  
								code == HttpURLConnection.HTTP_MOVED_TEMP || 
								code == HttpURLConnection.HTTP_VERSION){
							if (ct != null) {
								ct.signalJobFinished();
								logger.debug("Ending waitForURL process");
							}
							return;
						}
					}
					else {
						throw new Exception(ServerTranslation.translate(112, new Object[]{url.toString(), url.getProtocol()}));
					}
				} catch (ConnectException ce) {
					// server not reachable yet, try again without logging
				} catch (SSLHandshakeException se) {
					if (ct != null) {
						ct.signalJobFinished();
						logger.debug("Ending waitForURL process");
					}
					throw se;
				} catch (Exception e) {
					logger.error(e,e);
				}
				Thread.yield();
				Timer.sleep( delay );
	
				// Only sleep time is counted, so slow connection attempts make the real wait
				// longer than timeout.
				duration += delay;
			} while (duration < timeout);

			msg = ServerTranslation.translate(232);
			debugStatus(msg);
			if (ct != null) {
				ct.signalJobFinished();
				logger.debug("Ending waitForURL process");
			}
			throw new Exception (msg);
    }
		
	public static URL getServerURL() throws Exception {
		return getBindServerURL ();
	}

	public static String getIP() {
		return getBindIP();
	}

	public static String getPort() {
		return getBindPort(); 
	}


	/**
	 * Sets the default java system variables for the proxies that should be used. This needs to be called before any connections are attempted.
	 * @param httpProxyHost the hostname of the http proxy server
	 * @param httpProxyPort the port of the http proxy server
	 * @param socksProxyHost the hostname of the socks proxy server
	 * @param socksProxyPort the port of the socks proxy server
	 */

	public static void setProxies(String httpProxyHost, String httpProxyPort, String socksProxyHost, String socksProxyPort) {
		// When a host is given, its port must be non-null, because System.setProperty rejects null
		// values. A null host removes every related key, clearing any earlier proxy.
		if (httpProxyHost != null) {
			System.setProperty( "proxyHost", httpProxyHost ); 
			System.setProperty( "proxyPort", httpProxyPort ); 
			System.setProperty( "proxySet",  "true" ); 
			System.setProperty( "http.proxyHost", httpProxyHost ); 
			System.setProperty( "http.proxyPort", httpProxyPort ); 
			System.setProperty( "http.proxySet",  "true" ); 
			System.setProperty( "https.proxyHost", httpProxyHost ); 
			System.setProperty( "https.proxyPort", httpProxyPort ); 
			System.setProperty( "https.proxySet",  "true" ); 
		} else {
			System.getProperties ().remove( "proxyHost" ); 
			System.getProperties ().remove( "proxyPort" );  
			System.getProperties ().remove( "proxySet" );  
			System.getProperties ().remove( "http.proxyHost" );   
			System.getProperties ().remove( "http.proxyPort" );   
			System.getProperties ().remove( "http.proxySet" );  
			System.getProperties ().remove( "https.proxyHost" );   
			System.getProperties ().remove( "https.proxyPort" );   
			System.getProperties ().remove( "https.proxySet" );    
		}
		if (socksProxyHost != null) {
			System.setProperty( "socksProxyHost", socksProxyHost ); 
			System.setProperty( "socksProxyPort", socksProxyPort ); 
			System.setProperty( "socksProxySet",  "true" ); 
			System.setProperty( "http.socksProxyHost", socksProxyHost ); 
			System.setProperty( "http.socksProxyPort", socksProxyPort ); 
			System.setProperty( "http.socksProxySet",  "true" ); 
			System.setProperty( "https.socksProxyHost", socksProxyHost ); 
			System.setProperty( "https.socksProxyPort", socksProxyPort ); 
			System.setProperty( "https.socksProxySet",  "true" ); 
		} else {
			System.getProperties ().remove( "socksProxyHost" ); 
			System.getProperties ().remove( "socksProxyPort" );  
			System.getProperties ().remove( "socksProxySet" );  
			System.getProperties ().remove( "http.socksProxyHost" );   
			System.getProperties ().remove( "http.socksProxyPort" );   
			System.getProperties ().remove( "http.socksProxySet" );  
			System.getProperties ().remove( "https.socksProxyHost" );   
			System.getProperties ().remove( "https.socksProxyPort" );   
			System.getProperties ().remove( "https.socksProxySet" );    
		}
	}


	/**
	 * Logs only at debug level before exiting with status 1.
	 */
	void quit(String message) {
		logger.debug ("Error: " + message);
		System.exit(1);
	}

	public void debugStatus (String message) {
		logger.debug(message);
		setStatus(message);
	}


	public void setStatus (String message) {
		// Empty or null messages, such as a missing exception message, are dropped, and nothing is
		// shown without ct.
		if (message != null && message.length() > 0 && ct != null) {
			ct.setStatus (message, false);
		}
	}

}
