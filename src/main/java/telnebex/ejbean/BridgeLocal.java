package telnebex.ejbean;

import java.net.URL;
import java.rmi.RemoteException;

import telnebex.api.MIMEObject;
import telnebex.api.Parameters;

/**
 * Local interface of the bridge session bean, which runs a method of an object of the model, or
 * serializes an object, on behalf of the HTTP object interface (NEOOM2EJBInternal). An access
 * refusal arrives as a RemoteException (AccessDeniedException).
 */
public interface BridgeLocal {

    public MIMEObject invoke(URL fullURL, String objUrl, String methodName, Parameters params, String sessionId,
            URL opID, String remoteUser, URL onAccessGranted, URL onAccessRefused, URL onAccessCancelled,
            URL onAccessChallenged) throws RemoteException;

    public MIMEObject serialize(String objUrl, Parameters params, String sessionId, String remoteUser,
            URL onAccessGranted, URL onAccessRefused, URL onAccessCancelled, URL onAccessChallenged)
            throws RemoteException;
}
