/*
 * Relays migration progress to a remote status object looked up once, in the constructor, from the
 * RMI registry on the configured bind address. Send failures are only logged, so a broken or
 * missing link never stops the import.
 */
package telnebex.server;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import telnebex.server.configuration.MigrationStatusRMI;
import telnebex.server.configuration.TelnebexConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used by the server to report back its status of the migration work
 * to the server GUI that's initiating the migration import.
 *
 */
public class MigrationStatusFromServer {

	private static Log logger = LogFactory.getLog(MigrationStatusFromServer.class);
	
	private MigrationStatusRMI rmiServer;

	public MigrationStatusFromServer() {
		initRmi();
	}

	private void initRmi() {
		try {
			String serverAddress = TelnebexConfig.getBindIP();
			Registry registry = LocateRegistry.getRegistry(serverAddress, 3232);
			// If the lookup fails, rmiServer stays null; later calls then throw inside their own
			// try blocks and are only logged.
			rmiServer = (MigrationStatusRMI)registry.lookup("rmiServer");
		} catch (Exception e) {
			logger.error("initRmi failed: ", e);
		}
	}

	public void sendMigrationMessage(String message) {
		try {
			rmiServer.setMigrationStatus(message);
		} catch (Exception e) {
			logger.error("setMigrationMessage failed: ", e);
		}
	}
	
	/**
	 * The import passes 1, the package total and the running package count, e.g. 3 of 12.
	 */
	public void sendMigrationMessage(String message, int min, int max, int val) {
		try {
			rmiServer.setMigrationStatus(message, min, max, val);
		} catch (Exception e) {
			logger.error("setMigrationMessage failed: ", e);
		}		
	}
	
	public boolean userHasCanceled() {
		try {
			return rmiServer.isCanceled();
		} catch (Exception e) {
			logger.error("isCanceled() failed: ", e);
			// An unreachable status link reads as "not canceled", so the migration carries on.
			return false;
		}		
	}
	
}
