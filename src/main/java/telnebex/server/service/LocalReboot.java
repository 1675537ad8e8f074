/*
 * Command-line tool that reboots a running server. main takes an optional home argument and starts
 * a thread running reboot(). It polls every 100 ms until the static rebooted flag is set, then
 * waits for the server to stop answering. The static flags rebooted and failed carry the worker's
 * result back to main, which exits with 1 on error or timeout and 0 otherwise.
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

public class LocalReboot extends TelnebexConfig implements Runnable{

	public static String home;
	public static volatile boolean rebooted;
	private static volatile boolean failed = false;
	
	static {
		home = "";
		rebooted = false;
	}
	
	private static Log logger = LogFactory.getLog(LocalReboot.class);	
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
			LocalReboot reboot = new LocalReboot(home);
			Thread rebootthread = new Thread(reboot);
			rebootthread.start();
			// duration accumulates across both loops, so time spent in the first wait also uses up
			// the 10-second limit of the second.
			int duration = 0;
			int delay = 100;
			int timeout= 1000*10;
			logger.debug("Waiting for server to reboot...");
			while (!rebooted){
				Thread.yield();
				Timer.sleep(delay);
				duration+=delay;
			}
			
			if (failed){
				System.exit(1);
			}
			while (TelnebexAdmin.serverIsUp()){
				Thread.yield();
				Timer.sleep(delay);
				duration+=delay;
				if (duration >= timeout){
					String msg = ServerTranslation.translate(231) + "!";
					throw new Exception(msg);
				}
			}
			logger.debug("Server rebooted!");	
		}
		catch (Exception e){
			logger.error(e,e);
			System.exit(1);
		}
		System.exit(0);
	}
	
	/**
	 * Writes the shared static home that run() later passes to reboot().
	 */
	public LocalReboot(String home){
		this.home = home;
	}
	
	public synchronized void run(){
		try{
			reboot(home);
		}
		catch (Exception e){
			logger.error(e,e);
			failed = true;
		}
		finally{
			// Set even when reboot throws, so main's first wait ends; failed then selects exit
			// status 1.
			rebooted = true;
		}
	}
	
	public void reboot(String home) throws Exception{
		logger.debug("[LocalReboot][reboot] home = "+home);
		rebooted = false;			
		if (home!=null && !home.equals("")){
			TelnebexProperties.setServerHome(home);
		}
		// If the server is already down, the method returns normally without sending anything.
		if(TelnebexAdmin.serverIsUp()){
			logger.info("Connecting to server...");
			try{
				// init() only logs its failures, so its two steps are called here to fail early.
				TelnebexClient.protocolInit();
				TelnebexClient.login();
			}
			catch (Exception e){
				logger.error(e,e);
				throw e;
			}
			ServerEx server = TelnebexClient.getServerInstance();
			logger.info("Shutting down server:"+server);
			try{
				// A failing Reboot command is only logged, so main still goes on to wait for the
				// server to go down.
				server.Reboot().execute();
			}
			catch (Exception e){
				logger.error(e,e);
			}
		}
		else{
			logger.info("Server is not running.");
		}				
		rebooted = true;
	}
	
}
