/*
 * Serves object URLs. getObject and methodCall both end in call, which sets the session's
 * Protocol, wraps the request in a WebExecutorLog with a Bookmark of the full URL, and has
 * NEOOM2EJBInternal answer that URL using the Accept-Language header. A null answer becomes a 404,
 * and any other answer is written by sendMIMEAnswer. init resets ObjServlet's static unique
 * instance and message store, so each init of this servlet replaces that shared state.
 */
package telnebex.server;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.Parameters;
import telnebex.api.WebExecutorLog;
import telnebex.client.Init;
import telnebex.rdf.RDFDB;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.http.NEOOM2EJBInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The servlet of the object URLs (/obj/*): a GET of an object URL answers the object's RDF/XML,
 * a method invocation the result of the method, both from the bridge bean through
 * NEOOM2EJBInternal, in the HTTP session's Protocol.
 */
public class NEOOM2EJBServlet extends AObjServlet {

    private static Log logger = LogFactory.getLog(NEOOM2EJBServlet.class);

    public void init() throws ServletException {
        try {
            // If any step fails, the failure is wrapped in a ServletException, and the container
            // then does not put the servlet into service.
            Init.serviceInit();
            ObjServlet.__unique = new ObjServlet();
            ObjServlet._msgsMap = new RDFDB();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public File getTemporaryDir() throws Exception {
        File dir = TelnebexConfig.getTemporaryDir();
        // Created together with any missing parent directories before it is returned.
        dir.mkdirs();
        return dir;
    }

    public void getObject(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // An object GET is answered from the object's own full URL.
        call(req, res, getFullURL(req));
    }

    /** Builds the invocation URL of the method with its parameters and runs it. */
    public void methodCall(HttpServletRequest req, HttpServletResponse res, String method, Parameters pars,
            URL onAccessGranted, URL onAccessRefused, URL onAccessCancelled) throws Exception {
        // The three access-callback URLs travel as ordinary query parameters.
        pars.put("onAccessGranted", onAccessGranted == null ? null : onAccessGranted.toString());
        pars.put("onAccessRefused", onAccessRefused == null ? null : onAccessRefused.toString());
        pars.put("onAccessCancelled", onAccessCancelled == null ? null : onAccessCancelled.toString());
        // getRequestURL leaves out the original query string. The method is selected by a
        // parameter named by the telnebex method property URL; for method "save" the query starts
        // with ?http%3A%2F%2Fwww.telnebex.org%2Frdf%2Fmethod=save.
        StringBuffer url = new StringBuffer(req.getRequestURL().toString());
        url.append("?").append(URLEncoder.encode("http://www.telnebex.org/rdf/method", "UTF-8")).append("=")
            .append(URLEncoder.encode(method, "UTF-8"));
        for (Iterator i = pars.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Keys and values are cast to String and UTF-8 URL-encoded.
            url.append("&").append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append("=")
                .append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
        }
        // A method call takes the same path as an object GET, only with the longer URL.
        call(req, res, new URL(url.toString()));
    }

    void call(HttpServletRequest req, HttpServletResponse res, URL fullURL) throws Exception {
        // Creates the session if there is none, so the Protocol is always set.
        ServletUtils.setProtocol(req.getSession(true));
        WebExecutorLog executor = new WebExecutorLog(new Bookmark(fullURL), req, res);
        MIMEObject result = new NEOOM2EJBInternal().doInternalCall(fullURL, executor, req.getHeader("Accept-Language"));
        if (result == null) {
            logger.debug("no object or method at " + fullURL);
            // The error message is the URL that was asked for.
            res.sendError(HttpServletResponse.SC_NOT_FOUND, fullURL.toString());
        } else {
            sendMIMEAnswer(res, result);
        }
    }
}
