package telnebex.server.configuration;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides an RMI interface to the ConfigurationTool side for reporting migration status.
 *    
 */
public interface MigrationStatusRMI extends Remote
{
	/** Sets a message to a status panel */
	void setMigrationStatus(String message) throws RemoteException;

	/** Sets a message to a status panel with the progress range and value */
	void setMigrationStatus(String message, int min, int max, int val) throws RemoteException;
	
	/** Returns whether the migration is canceled */
	boolean isCanceled() throws RemoteException;
}
