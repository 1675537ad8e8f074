/*
 * Runs an internal request against the bridge bean for the bookmark held by a WebExecutorLog.
 * doInternalCall stores the executor in a field, then marks an operation as started under a unique
 * key and sets views and locales. It then sends the call either to methodCall, when the full URL
 * names a known method, or to ObjectInvocation, when the bookmark URL is an object invocation.
 * Both paths build their arguments through private getters that read the stored executor, so
 * doInternalCall must run first on an instance. A static counter supplies the per-call keys.
 */
package telnebex.server.http;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import telnebex.api.Bookmark;
import telnebex.api.I18n;
import telnebex.api.MIMEObject;
import telnebex.api.MethodInvocation;
import telnebex.api.Parameters;
import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.URLUtils;
import telnebex.ejbean.BridgeLocal;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.util.AccessDeniedException;
import telnebex.rdf.NSMethod;
import telnebex.rdf.NSParameter;
import telnebex.server.ServletUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NEOOM2EJBInternal {

    /**
     * Set by doInternalCall; getRequest, getBookmark and getOpID read it, so it is null until
     * then, and a later call on the same instance replaces it.
     */
    WebExecutorLog executor;
    /**
     * Shared by all instances and only changed inside the synchronized getKey.
     */
    private static int __count;

    private static Log logger =
        LogFactory.getLog(NEOOM2EJBInternal.class);

    /**
     * Returns the bridge result, or null when fullURL names no method and the bookmark URL is not
     * an object invocation.
     */
    public MIMEObject doInternalCall(
        URL fullURL,
        WebExecutorLog executor,
        String accepted_locales)
        throws Exception {
        // Stored before any getter runs, because getObjUrl, getRequest and the other helpers read
        // this field.
        this.executor = executor;

        // get a unique key for this call
        String key = getKey();

        try {

            // Paired with completedOp in the finally block, so the key is released on normal
            // return, early null return or any thrown exception.
            NEOOMBean.startOp(key);

            // The server comes from the bookmark's object URL. If getObjUrl logged a failure and
            // returned null, building the URL throws here and the call fails after completedOp.
            ServletUtils.setViews(
                URLUtils.getServer(new URL(getObjUrl())),
                ServletUtils.getUserView(getRequest()));

            // set the accepted locales for correct I18n'ing
            I18n.setAcceptedLocales(I18n.getLocalesFromString(accepted_locales));

            URL toCall = executor.getBookmark().getURL();

            // getMethodName turns any lookup failure into null, so an unparsable or unknown method
            // query falls through to the object-invocation check.
            if (getMethodName(fullURL) != null) {
                return methodCall(fullURL);
            } else {
                if (!MethodInvocation.isObjectInvocation(toCall)) {
                    return null;
                } else {
                    return ObjectInvocation(toCall);
                }
            }
        } catch (AccessDeniedException e) {
            // Rethrown unchanged; the finally block still completes the operation first.
            throw e;
        } finally {
            NEOOMBean.completedOp(key);
        }
    }

    /**
     * Gathers session, user, operation and callback details and passes them to the bridge's
     * invoke. RemoteException is logged and rethrown; naming, create and other exceptions are
     * logged and end in a null return.
     */
    public MIMEObject methodCall(URL fullURL) throws Exception {

        logger.debug("Internal methodCall " + fullURL);
        
        try {

            BridgeLocal local = NEOOMMainBean.getBridgeBean();

            String objUrl = getObjUrl();

            String methodName = getMethodName(fullURL);

            Parameters parameters = getParameters(fullURL);

            String sessionId = getSessionId();

            URL opID = getOpID();

            String remoteUser = getRemoteUser();

            // Each callback getter re-parses the query on its own; a missing or malformed value
            // gives null for that argument only.
            URL onAccessGranted = getOnAccessGranted(fullURL);

            URL onAccessRefused = getOnAccessRefused(fullURL);

            URL onAccessCancelled = getOnAccessCancelled(fullURL);

            URL onAccessChallenged = getOnAccessChallenged(fullURL);

            return local.invoke(
                fullURL,
                objUrl,
                methodName,
                parameters,
                sessionId,
                opID,
                remoteUser,
                onAccessGranted,
                onAccessRefused,
                onAccessCancelled,
                onAccessChallenged);

        } catch (NamingException e) {
            logger.error(e, e);
        } catch (RemoteException e) {
            logger.error(e, e);
            throw e;
        } catch (CreateException e) {
            logger.error(e, e);
        } catch(Exception e){
            logger.error(e, e);
        }

        return null;

    }

      /**
       * Same as methodCall but calls the bridge's serialize on toCall; every exception,
       * RemoteException included, is logged and gives null.
       */
      public MIMEObject ObjectInvocation(URL toCall) {
              
            try {
                BridgeLocal local = NEOOMMainBean.getBridgeBean();
                
                String toCallString = toCall.toString();

                Parameters toCallParameters = getParameters(toCall);

                String sessionId = getSessionId();

                String remoteUser = getRemoteUser();

                URL onAccessGranted = getOnAccessGranted(toCall);

                URL onAccessRefused = getOnAccessRefused(toCall);

                URL onAccessCancelled = getOnAccessCancelled(toCall);

                URL onAccessChallenged = getOnAccessChallenged(toCall);
                
                return local.serialize(toCallString,toCallParameters,sessionId,remoteUser,onAccessGranted,onAccessRefused,onAccessCancelled,onAccessChallenged);

            } catch (NamingException e) {
                logger.error(e, e);
            } catch (RemoteException e) {
                logger.error(e, e);
            } catch (CreateException e) {
                logger.error(e, e);
            }  catch(Exception e){
                logger.error(e, e);
            }

            return null;
        }


    /**
     * A lookup that finds nothing makes getID throw, and the catch turns that into null as well.
     */
    private String getMethodName(URL toCall) {
        try {
            Parameters params = new Parameters();
            NSMethod nsmethod = getNSMethod(toCall, params);
            return nsmethod.getID().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** @returns the method referenced in toCall, if it exists */
    private NSMethod getNSMethod(URL toCall, Parameters params)
        throws Exception {
        String query = URLUtils.getQuery(toCall);
        // The callback getters read params after this call, depending on parseMethodQuery filling
        // it from the query string.
        return (NSMethod) Protocol.getDB().lookup(params.parseMethodQuery(query));
    }

    /**
     * Returns the parsed query parameters, plus one entry keyed by parameter ID for each non-blank
     * method parameter, plus the method ID. On failure it returns whatever was gathered so far.
     */
    private Parameters getParameters(URL toCall) {
        
       
        Parameters params = new Parameters();

        try {

            NSMethod nsmethod = getNSMethod(toCall, params);

            if (nsmethod != null) {

                Collection props = nsmethod.getParameters();

                if (props != null && props.size() != 0) {

                    for (Object prop : props) {
                        NSParameter parameter = (NSParameter) prop;

                        Object val = params.get(parameter);
                        // Null or blank values are skipped. A non-String value fails the cast, and
                        // the outer catch then ends the loop and skips the method entry.
                        if (val == null || StringUtils.isWhitespace((String) val)) {
                            continue;
                        }

                        String pname = parameter.getID().toString();
                        params.put(pname, params.get(parameter).toString());
                    }
                }

                // Added only when the method was found and the loop finished without an exception.
                params.put("http://www.telnebex.org/rdf/method", nsmethod.getID().toString());
            }

        } catch (Exception e) {
            // return whatever parameters could be collected
        }

        return params;

    }

    /**
     * Like the other three callback getters, it returns null when the key is absent, the query
     * fails to parse, or the value is not a valid URL.
     */
    private URL getOnAccessChallenged(URL toCall) {
        try {
            Parameters params = new Parameters();
            getNSMethod(toCall, params);

            if (params.get("onAccessChallenged") == null) {
                return null;
            } else {
                return new URL(
                    (String) params.get("onAccessChallenged"));
            }

        } catch (Exception e) {
            return null;
        }
    }

    private URL getOnAccessCancelled(URL toCall) {
        try {
            Parameters params = new Parameters();
            getNSMethod(toCall, params);

            if (params.get("onAccessCancelled") == null) {
                return null;
            } else {
                return new URL(
                    (String) params.get("onAccessCancelled"));
            }

        } catch (Exception e) {
            return null;
        }
    }

    private URL getOnAccessRefused(URL toCall) {
        try {
            Parameters params = new Parameters();
            getNSMethod(toCall, params);

            if (params.get("onAccessRefused") == null) {
                return null;
            } else {
                return new URL(
                    (String) params.get("onAccessRefused"));
            }

        } catch (Exception e) {
            return null;
        }
    }

    private URL getOnAccessGranted(URL toCall) {

        try {
            Parameters params = new Parameters();
            getNSMethod(toCall, params);

            if (params.get("onAccessGranted") == null) {
                return null;
            } else {
                return new URL(
                    (String) params.get("onAccessGranted"));
            }

        } catch (Exception e) {
            return null;
        }
    }

    private String getRemoteUser() {
        return ServletUtils.getRemoteUser(getRequest());
    }

    private Bookmark getBookmark() {
        return executor.getBookmark();
    }

    private URL getOpID() {
        return executor.getOPIDURL();
    }

    /**
     * getSession() without arguments creates a session when none exists, so this never returns
     * null for an active request.
     */
    private String getSessionId() {
        return getRequest().getSession().getId();
    }

    private HttpServletRequest getRequest() {
        return executor.getRequest();
    }

    /**
     * Null when the bookmark URL has no object part that can be parsed; the error is logged, not
     * thrown.
     */
    private String getObjUrl() {
        String objUrl = null;

        try {
            objUrl = URLUtils.getObj(getBookmark().getURL()).toString();
        } catch (Exception e) {
            logger.error(e, e);
        }
        return objUrl;
    }

    /**
     * Synchronized so concurrent calls get distinct keys: the first call returns "I1", the next
     * "I2". Past Integer.MAX_VALUE the counter wraps to "I-2147483648".
     */
    public static synchronized String getKey() {
        return "I" + Integer.toString(++__count);
    }

}
