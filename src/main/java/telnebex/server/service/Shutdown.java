/*
 * Ends the JVM. run() lets this be handed to a thread, and it calls shutdown(), which passes kill
 * to MethodExecutor.enforceTimeout with a delay of 60000 ms. If that call throws, the runtime is
 * halted with code 0 instead.
 */
package telnebex.server.service;

import telnebex.api.utils.MethodExecutor;
import telnebex.server.configuration.TelnebexConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Shutdown implements Runnable {

	static final int  delay = 60000; // timeout given to kill() when enforcing the shutdown

	// Logging
	private static Log logger = LogFactory.getLog(Shutdown.class);

	@Override
	public synchronized void run() {
		// Any exception from shutdown is dropped here, so run() never propagates one.
		try {
			shutdown();
		} catch (Exception e) { }
	}

	public static void kill () {
		logger.error("Killing the server with a non-zero return code");
		System.exit(1);
	}

	public static void gentleShutdown () throws Exception {
		logger.debug ( "gentleShutdown");
		if (TelnebexConfig.containerIsJBoss ()) { 
			System.exit(0);	
		} else {
			System.exit(0);	
		}
	}

	public static void shutdown () throws Exception {
		try {
			enforceShutdown();
		} catch (Exception e) { 
			logger.error("Gentle shutdown failed. Calling halt() instead.");
			// halt() stops the JVM without running shutdown hooks, unlike System.exit.
			Runtime.getRuntime ().halt(0); 
		}
	}

	public static void enforceShutdown () throws Exception {
		logger.error ("[enforceShutdown");
		// getMethod finds kill by name, so kill must stay public and take no arguments; otherwise
		// this throws and shutdown() halts.
		MethodExecutor.enforceTimeout (Shutdown.class.getMethod("kill"),delay);
		logger.error ("enforceShutdown]");
	}
	
}
