package telnebex.util;

import java.rmi.ServerException;

/**
 * This exception is meant to be thrown when a user tries
 * to access an object for which he/she is not authorized.
 */
public class AccessDeniedException extends ServerException {

    /**
     * Constructor for AccessDeniedException
     *
     * @param s the detail message
     */
    public AccessDeniedException(String s) {
        // Being a java.rmi ServerException, this also reaches callers as a RemoteException.
        super(s);
    }

}
