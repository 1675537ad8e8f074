package telnebex.server.service;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;

import telnebex.api.Protocol;
import telnebex.api.common.Server;
import telnebex.api.faster.Study;
import telnebex.api.utils.MethodExecutor;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.Timer;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.database.DatabaseConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watchdog that runs check() on a timer and shuts the server down after repeated faults. All state
 * is static so the status getters work without an instance.
 */
public class KeepAliveThread implements Runnable {

	public static volatile boolean running;
	public static boolean failed;
	public static boolean warning;
	public static double start;
	static int delay, retry, tolerance, fail;
	static long earStamp, jarStamp;
	public static String message;
	static String id = TelnebexProperties.getServer();
	static Protocol __keepAliveProtocol;
	
	private static Log logger = LogFactory.getLog(KeepAliveThread.class);	
	
	private void init() throws Exception{
		running = true;
		failed = false;
		warning = false;
		start = 0;
		message = "";
		delay = 5000;
		fail = 5000;
		retry = 5000;
		earStamp = TelnebexConfig.getDeployEarFile().lastModified();
		jarStamp = TelnebexConfig.getTelnebexJarFile().lastModified();	
		__keepAliveProtocol = Protocol.newProtocol();
	}
	
	public synchronized void run() {
		logger.debug("[KeepAliveThread init");
		try{
			init();
		}
		catch (Exception ex){
			logger.error(ex);
		}
		boolean debug = TelnebexProperties.getDebugLevelLogging().equals(TelnebexProperties.PROPERTY_TRUE);
		// One week is 604,800,000 ms, and the loop's delay*2 (1,209,600,000) still fits in an int.
		if (debug) delay = 1000*60*60*24*7; //one WEEK
		reset();
		while(running) 
		{
			try{

				
				// If both the deploy and jar files are missing, or either has a newer timestamp, a
				// redeployment is in progress. The check is then skipped so it does not count as a
				// fault.
				if ((!TelnebexConfig.getDeployEarFile().exists() && !TelnebexConfig.getTelnebexJarFile().exists()) ||
					TelnebexConfig.getDeployEarFile().lastModified() > earStamp || TelnebexConfig.getTelnebexJarFile().lastModified() > jarStamp){
					logger.info("Detected server re-deployment, skipping this test!");
				}		
				
				else{
					// check() gets twice the delay (10 s by default), and its own exceptions
					// arrive wrapped in InvocationTargetException.
					MethodExecutor.enforceTimeout(KeepAliveThread.class.getMethod("check"), delay*2);
				}

				// Any round that gets here without throwing clears the tolerance count and
				// refreshes both stamps.
				reset();
				Timer.sleep(delay*2);
			}
			catch (InterruptedException ie){
				logger.error(ie);
				tolerate(ie, debug);
			}
			catch (InvocationTargetException ie){
				Throwable t = ie.getCause();
				Exception e = (t instanceof Exception) ? (Exception)t : new Exception(t);
				// Network, database and I/O faults are only warned about and never raise the
				// tolerance count.
				if (e instanceof NoRouteToHostException ||
					e instanceof SQLException || 
					e instanceof IOException){
					warn(e);
				}
				else{
					logger.debug(e);
					tolerate(e, debug);
				}
					
			}
			catch (Exception e){
				Throwable t = e.getCause();
				Exception e1 = (t instanceof Exception) ? (Exception)t : e;
				logger.error(e1,e1);
				tolerate(e1, debug);
			}
		}
		logger.debug("KeepAliveThread]");
	}
	
	/**
	 * Performs routine check
	 * @throws Exception
	 */
	public static void check() throws Exception{
		__keepAliveProtocol.setAsCurrent();
		if (isMemoryCritical()){ 
			throw new Exception("Free memory level low.");
		}	
		// If either connection check returns false, the round ends normally without contacting the
		// server and counts as a success.
		if (DatabaseConnection.checkDatabaseConnection()
                && DatabaseConnection.checkSecurityConnection()){
			Server server = TelnebexClient.getServer(id);
			String studyClassName = Study.CLASS_ID;
			server.GetHome(new URL(studyClassName),null);
		}						
	}

	
	/**
	 * Tolerates minor faults. If tolerance limit is exceeded system will fail.
	 * @param e the exception thrown
	 * @param debug true if in debug mode
	 */
	void tolerate(Exception e, boolean debug){
		// With the default 5000 ms delay, three faults in a row (tolerance 3 > 2) shut the server
		// down unless in debug mode. Fewer faults wait retry ms before the next round.
		tolerance++;
		warning = true;
		message = StringUtils.getStackTrace(e,true);
		logger.error("Increasing Tolerance Level:"+tolerance);
		if (!debug && tolerance > 2){
			logger.error("SHUTDOWN!!!!!!!!!!!Failed at Tolerance Level:"+tolerance);
			fail();
		}
		else{
			Timer.sleep(retry);
		}
	}
	
	/**
	 * Resets the tolerance level if checks succeed
	 */
	public static void reset(){
		tolerance=0;
		warning = false;
		message = "";
		earStamp = TelnebexConfig.getDeployEarFile().lastModified();
		jarStamp = TelnebexConfig.getTelnebexJarFile().lastModified();	
	}
	
	
	static long getEarStamp(){
		return earStamp;
	}

	static long getJarStamp(){
		return jarStamp;
	}	
	
	/**
	 * Force a failure, will kill the system if it does not shut down down gracefully
	 */
	void fail(){
		// start marks when the failure began, so getTimeLeft() can count down the fail period.
		start = (double)System.currentTimeMillis();
		failed = true;
		running = false;
		Timer.sleep(fail);
		try{
			logger.error("shutting down server");
			// If the orderly shutdown throws, the JVM is halted at once with status 0.
			Shutdown.enforceShutdown();
		}
		catch (Exception e){
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * Issue a warning, catches permanent errors which cannot be fixed, for example no route to host
	 * @param e the exception thrown
	 */
	void warn(Exception e){
		warning = true;
		message = StringUtils.getStackTrace(e,true);
		logger.error(e,e);
		// The fault is recorded for hasWarning() but not counted, so this path never leads to
		// shutdown.
		Timer.sleep(delay*2);
	}

	/**
	 * Request the thread is stopped
	 */
	public void shutdown(){
		running = false;
	}

	/**
	 * Checks is the keep alive thread issued a warning
	 * @return true if warning issues, false otherwise
	 */	
	public static boolean hasWarning(){
		return warning;
	}

	/**
	 * Gets a warning message
	 * @return a stack tarce of the warning
	 */	
	public static String getWarning(){
		return message;
	}

	/**
	 * Checks is the keep alive thread issued a failed
	 * @return true if failed, false otherwise
	 */	
	public static boolean hasFailed(){
		return failed;
	}

	/**
	 * Gets time left to avoid failure
	 * @return the number of second to avoid system failure
	 */	
	public static int getTimeLeft(){
		// Seconds left of the fail period, floored at 0. For example, 2,000 ms after fail() this
		// gives (5000-2000)/1000 = 3.
		return (int)Math.max(0,(fail-System.currentTimeMillis()+start)/1000);
	}

	private static boolean isMemoryCritical(){
            NumberFormat formatter = NumberFormat.getNumberInstance();
            Runtime rt = Runtime.getRuntime();
            long max = rt.maxMemory();
            long free = rt.freeMemory();
            long total = rt.totalMemory();
            int MB = 1024*1024;

            String maxStr = formatter.format(max / MB);
            String freeStr = formatter.format(free / MB);
            String totalStr = formatter.format(total / MB);

            // This trips only when the heap has grown past 90% of max and less than 10% of it is
            // free. For example, max 1000 MB, total 950 MB and free 80 MB trips, because 80 < 95.
            boolean tripped = ((double)total / (double)max) > 0.9 && free < 0.1 * total;

			if (tripped){
				String log = "Free memory level low: [" + maxStr + " MB max] [" + freeStr + " MB free] [" + totalStr + " MB total]";
				logger.error(log);
			}
			return tripped;
	}
	
}
