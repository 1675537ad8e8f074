/*
 * Command-line tool that asks a running server to shut down. main writes the shutdown marker,
 * starts a thread running shutdown(), and waits while the static executing flag is set. It then
 * waits until the server no longer answers, polling every 100 ms. One 20-second limit covers both
 * waits, and running past it exits with status 1.
 */
package telnebex.server.service;

import telnebex.api.ServerEx;
import telnebex.api.utils.Timer;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalShutdown extends TelnebexConfig implements Runnable{

	public static String home;
	public static volatile boolean executing;
	
	static {
		home = "";
		executing = false;
	}
	
	private static Log logger = LogFactory.getLog(LocalShutdown.class);	
	/**
	* Main
	*/
	public static void main(String[] args) {
		switch(args.length) {
			case 1:
				home = args[0].trim();
			break;
		}

		TelnebexConfig.setStandAlone();
		try{
			TelnebexAdmin.writeShutdownMarker();
			LocalShutdown stop = new LocalShutdown(home);
			Thread shutdownthread = new Thread(stop);
			shutdownthread.start();
			int duration = 0;
			int delay = 100;
			int timeout= 1000*20;
			logger.debug("Waiting for server to shut down...");
			// The do-while sleeps once before executing is first tested, which gives the worker
			// thread 100 ms to set the flag.
			do{
				Thread.yield();
				Timer.sleep(delay);
				duration+=delay;
				if (duration >= timeout){
					String msg = ServerTranslation.translate(232);
					throw new Exception(msg);
				}
			}
			while (executing);
			while (TelnebexAdmin.serverIsUp()){
				Thread.yield();
				Timer.sleep(delay);
				duration+=delay;
				if (duration >= timeout){
					String msg = ServerTranslation.translate(233);
					throw new Exception(msg);
				}
			}
			logger.debug("Server shut down!");	
		}
		catch (Exception e){
			logger.error("Forcing shutdown",e);
			System.exit(1);
		}
		System.exit(0);
	}
	
	public LocalShutdown(String home){
		this.home = home;
	}
	
	/**
	 * shutdown() catches its own exceptions, so this thread never ends with an error.
	 */
	public synchronized void run(){
		shutdown(home);
	}
	
	public void shutdown(String home){
		executing = true;
		// An empty home keeps the already configured server home.
		if (!home.equals("")){
			TelnebexProperties.setServerHome(home);
		}
		logger.debug("Trying to connect to server...");
		try{
			TelnebexClient.init();
			ServerEx server = TelnebexClient.getServerInstance();
			logger.debug("Shutting down server:"+server);
			server.Shutdown().execute();
		}
		catch (Exception e){
			logger.error("Unable to shut down server. Is it running?",e);
		}
		finally{
			// Cleared in finally, so main's first wait ends whether or not the Shutdown command
			// was sent.
			executing = false;
		}
	}
	
}
