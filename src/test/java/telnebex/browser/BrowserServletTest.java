/*
 * Drives the object browser servlet with request, response and session objects built as dynamic
 * proxies over maps of canned answers, after loading an RDF/XML description of the object into the
 * servlet's own store. The LIST page is captured from the response output stream and checked for
 * the class link, label and method link, and for the absence of a set form on a study. A last test
 * renders a page, then makes that request's session throw and checks that a login still succeeds
 * against the in-process web application started once for the class.
 */
package telnebex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.container.ServerWebTest;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TelnebexClient;

/** The object browser renders an object read from RDF/XML, and leaves nothing of its request on the thread. */
public class BrowserServletTest {

    static final String OBJ = "http://127.0.0.1:8380/obj/fCatalog/C1";

    static final String CATALOG = "<f:Catalog r:about='" + OBJ + "'><s:label>Health</s:label></f:Catalog>";

    @BeforeClass
    public static void start() throws Exception {
        ServerWebTest.start(); // the in-process web application, for the login
    }

    @AfterClass
    public static void stop() throws Exception {
        ServerWebTest.stop();
    }

    /**
     * Builds a proxy for interface c whose answers come from the map. A call with exactly one
     * String argument is first looked up as name:argument, for example getParameter:action, and
     * otherwise by the method name alone. setAttribute stores its value under getAttribute:name,
     * so a session proxy returns what was set on it. A RuntimeException stored as an answer is
     * thrown instead of returned, which lets a test make a method fail.
     */
    static <T> T fake(Class<T> c, Map<String, Object> answers) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, (p, m, a) -> {
            String key = m.getName() + (a != null && a.length == 1 && a[0] instanceof String ? ":" + a[0] : "");
            if (m.getName().equals("setAttribute"))
                return answers.put("getAttribute:" + a[0], a[1]);
            Object v = answers.containsKey(key) ? answers.get(key) : answers.get(m.getName());
            if (v instanceof RuntimeException)
                throw (RuntimeException) v;
            Class r = m.getReturnType();
            if (v == null && r == Enumeration.class)
                return Collections.emptyEnumeration();
            // With no answer, a primitive return type gets false, 0L or 0, because returning null
            // for a primitive would fail on unboxing. Any other return type gets null.
            return v != null || !r.isPrimitive() ? v : r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : (Object) 0;
        }));
    }

    /** The LIST page of the object at url, described by rdf, rendered by the servlet for that request on this thread. */
    static String list(String url, String rdf, Map<String, Object> req) throws Exception {
        TelnebexProperties.setProperty(TelnebexProperties.SERVER_DEBUG, "true"); // the browser is on in debug mode only
        BrowserServlet servlet = new BrowserServlet();
        servlet.init();
        // The given RDF is wrapped in a root that declares only the r, s and f prefixes, so
        // callers must use those or declare their own; the object's URL is passed along with the
        // text.
        servlet.getDB().load("<r:RDF xmlns:r='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
                + " xmlns:s='http://www.w3.org/TR/1999/PR-rdf-schema-19990303#' xmlns:f='http://www.telnebex.org/rdf/faster/'>"
                + rdf + "</r:RDF>", new URL(url));

        // Each call gets a fresh session backed by its own empty map. The caller's map is filled
        // in place, so a test can change one of these answers after the page is rendered.
        req.put("getSession", fake(HttpSession.class, new HashMap<String, Object>()));
        req.put("getParameter:action", "LIST");
        req.put("getParameter:url", url);
        req.put("getRequestURL", new StringBuffer("http://127.0.0.1:8380/browser"));
        req.put("getRequestURI", "/browser");
        req.put("getQueryString", "action=LIST&url=" + url);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, Object> res = new HashMap<String, Object>();
        // Every byte the servlet writes is copied into body. isReady and setWriteListener exist
        // only to satisfy ServletOutputStream's abstract methods.
        res.put("getOutputStream", new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(javax.servlet.WriteListener listener) {
            }
        });
        // Debug mode is switched off in finally, so a failing request does not leave the browser
        // enabled for later tests.
        try {
            servlet.doGet(fake(HttpServletRequest.class, req), fake(HttpServletResponse.class, res));
        } finally {
            TelnebexProperties.setProperty(TelnebexProperties.SERVER_DEBUG, "false");
        }
        return body.toString("UTF-8");
    }

    @Test
    public void listShowsTheObject() throws Exception {
        String html = list(OBJ, CATALOG, new HashMap<String, Object>());
        // The heading links the class name to its RDF class URI and follows it with the label
        // taken from s:label.
        assertTrue(html, html.contains("<h1><a href=\"http://www.telnebex.org/rdf/faster/Catalog\">Catalog</a> Health ("));
        // A method of the object is offered as a link on the object's URL, naming the method in a
        // query parameter.
        assertTrue(html, html.contains("<a href=\"" + OBJ + "?http://www.telnebex.org/rdf/method=http://www.telnebex.org/rdf/Catalog/Reindex\">Reindex</a>"));
        assertTrue(html, html.endsWith("</BODY>\n\n</HTML>"));
    }

    /** The bridge sets no property, so the page offers no form to set one. */
    @Test
    public void aStudyPageOffersNoSetForm() throws Exception {
        String study = "http://127.0.0.1:8380/obj/fStudy/S1";
        // The i prefix is declared on the Study element itself, because the wrapper built in list
        // declares only r, s and f.
        String html = list(study, "<f:Study r:about='" + study + "' xmlns:i='http://www.telnebex.org/rdf/faster/Study#'>"
            + "<s:label>Fish</s:label><i:id>S1</i:id></f:Study>", new HashMap<String, Object>());
        assertTrue(html, html.contains("<b>Value: </b>S1"));
        assertFalse(html, html.contains("Set a new value"));
    }

    /** The web server reuses the thread of a finished request, whose session can no longer be had. */
    @Test
    public void aLoginOnTheThreadOfABrowserPageSucceeds() throws Exception {
        Map<String, Object> req = new HashMap<String, Object>();
        // After list returns, req still holds the answers of that request and backs the proxy the
        // servlet was given.
        list(OBJ, CATALOG, req);
        // From here on, asking this request for its session throws, as it would for a finished
        // request; a 200 from the login below shows that the login does not reach for it.
        req.put("getSession", new IllegalStateException("No SessionManager"));
        // The login goes to the in-process server started for the class, using the system user and
        // password from the properties.
        TelnebexClient.protocolInit();
        assertEquals(200, TelnebexClient.getServer(TelnebexProperties.getServer())
            .Login(TelnebexProperties.getSystemUserID(), TelnebexProperties.getSystemUserPwd()).execute().getStatusCode());
    }
}
