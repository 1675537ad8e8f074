package telnebex.server.configuration;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implements a remote callback interface that can set messages to a progress dialog
 * regarding a migration status. 
 * 
 */
public class MigrationStatusFromConfigTool extends UnicastRemoteObject implements MigrationStatusRMI
{
	private static final long serialVersionUID = 1L;
	
	/** A progress dialog with the progress bar */
	private ProgressDialog progressDialog;
	
	/** The RMI registry */
	private Registry rmiRegistry = LocateRegistry.createRegistry(3232);

    /**
     * Constructs a new MigrationStatusFromConfigTool and rebinds it to a RMI registry
     * 
     * @throws Exception If something goes wrong in constructing a super UnicastRemoteObject
     * or by binding the object to the RMI registry
     */
	public MigrationStatusFromConfigTool() throws Exception
	{
		super();
		rmiRegistry.rebind("rmiServer", this);		
	}

	/** Sends a message to the progress dialog */
	public void setMigrationStatus(String message) throws RemoteException
	{
		progressDialog.setStatusText(message);
	}
	
	/** Sends a message to the progress dialog together with the progress range and value */
	public void setMigrationStatus(String message, int min, int max, int val) throws RemoteException 
	{
		progressDialog.setStatusText(message, min, max, val);		
	}
	
	/** Returns whether the migration should be canceled */
	public boolean isCanceled() throws RemoteException
	{
		return progressDialog.isCanceled(); 
	}
	
    /**
     * Sets a progress dialog to this MigrationStatusFromConfigTool
     * 
     * @param pd Progress dialog to be set to this MigrationStatusFromConfigTool
     */
	public void setProgressDialog(ProgressDialog pd)
	{
		progressDialog = pd;
	}
}
