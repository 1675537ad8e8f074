package telnebex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BookmarkTest {

    HttpServer server;

    String base;

    /** Logs in on the Login method (session cookie); objects are served as RDF/XML to that session only. */
    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/obj/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String q = ex.getRequestURI().getRawQuery();
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                String type = "text/plain";
                String body;
                int status = 200;
                if (q != null && q.indexOf("Login") >= 0) {
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
                    body = "welcome";
                } else if (!"JSESSIONID=s1".equals(cookie)) {
                    status = 401;
                    body = "login first";
                } else {
                    type = "text/xml; charset=UTF-8";
                    body = "<r:RDF xmlns:r='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:t='http://example.org/rdf/'>"
                        + "<t:Item r:about='" + ex.getRequestURI().getPath() + "'/></r:RDF>";
                }
                byte[] b = body.getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", type);
                ex.sendResponseHeaders(status, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Protocol.newProtocol();
    }

    @After
    public void stop() throws Exception {
        Protocol.unbind();
        server.stop(0);
    }

    @Test
    public void bookmarkReturnsItsMIMEObjectAndKeepsTheSession() throws Exception {
        MIMEObject m = new Bookmark(new URL(base + "/obj/cServer/s?http://www.telnebex.org/rdf/method=http://www.telnebex.org/rdf/Server/Login")).execute();
        assertEquals("text/plain", m.getType());
        assertEquals("welcome", m.getContent());

        Protocol.getDB().addMapping("http://example.org/rdf/Item", "telnebex.rdf.RDFDBTest$Item");
        assertEquals("telnebex.rdf.RDFDBTest$Item", Protocol.getDB().retrieve(base + "/obj/Item/a").getClass().getName());
    }

    @Test
    public void challengeIsShownAndSignalled() throws Exception {
        final MIMEObject[] shown = new MIMEObject[1];
        HTMLViewer viewer = new HTMLViewer() {
            public void setPage(URL url) {
            }

            public void setPage(MIMEObject content) {
                shown[0] = content;
            }
        };
        try {
            new WebExecutorLog(new Bookmark(new URL(base + "/obj/Item/a")), null, null, viewer).executeIt();
            fail();
        } catch (RuntimeException e) {
            assertEquals(WebExecutorLog.CHALLENGE, e.getMessage());
        }
        assertEquals("login first", shown[0].getContent());
    }
}
