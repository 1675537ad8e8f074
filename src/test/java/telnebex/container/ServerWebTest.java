/*
 * Starts the web application in-process once for the class and checks it over HTTP through the
 * client API. The server object is served as RDF/XML and reloads as a typed object, and the
 * welcome page is served. The system user can log in, a shutdown without a login gets 401, and a
 * wrong password is refused. start and stop are public and static, so other test classes reuse the
 * same setup.
 */
package telnebex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.Protocol;
import telnebex.api.common.Server;
import telnebex.api.common.ServerHome;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;
import telnebex.server.service.TelnebexClient;

/**
 * The web application in-process (Jetty, JNDI, the beans), without the MBean and its threads,
 * against the database started by bin/db-start.sh.
 */
public class ServerWebTest {

    static org.eclipse.jetty.server.Server jetty;

    static String name = TelnebexProperties.getServer();

    @BeforeClass
    public static void start() throws Exception {
        // Run-time mode is set and the tables are initialised before the container deploys and
        // creates the server object that the web application serves.
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        EJBContainer.createServer();
        jetty = JBoss.startWeb();
        TelnebexClient.protocolInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only Jetty is stopped; the deployed container and the database contents are left as they
        // are.
        jetty.stop();
    }

    @Test
    public void serverObjectIsServedAsRDF() throws Exception {
        URL url = new URL(TelnebexClient.getServerUrl() + "/obj/cServer/" + name);
        MIMEObject rdf = new Bookmark(url).execute();
        assertEquals("text/xml", rdf.getType());
        assertTrue(rdf.getContent().contains(":Server r:about=\"" + url + "\">"));

        // The server home is read through the protocol's shared store and cast to ServerHome, so
        // the class mapped to its RDF type decides the object that comes back.
        ServerHome home = (ServerHome) Protocol.getDB().reload(new URL(TelnebexClient.getServerUrl() + "/obj/cServerHome/ServerHome"));
        Server server = home.getServer();
        assertEquals(name, server.getLabel());
        // The first catalog's id ends in the server name. replaceAll strips everything up to the
        // last slash, so .../obj/fCatalog/name becomes name.
        assertEquals(name, ((telnebex.api.Catalog) server.getCatalogs().get(0)).getID().getPath().replaceAll(".*/", ""));
    }

    @Test
    public void welcomePageIsServed() throws Exception {
        MIMEObject page = new Bookmark(TelnebexConfig.getCanonicalServerURL()).execute(); // /telnebex/index.jsp
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getType());
        assertTrue(page.getContent(), page.getContent().contains("<h2>Telnebex server</h2>"));
    }

    @Test
    public void systemUserLogsIn() throws Exception {
        Server server = TelnebexClient.getServer(name);
        assertEquals(200, server.Login(TelnebexProperties.getSystemUserID(), TelnebexProperties.getSystemUserPwd()).execute().getStatusCode());
    }

    @Test
    public void shutdownNeedsALogin() throws Exception {
        // The check expects a client that has not logged in, and the protocol is initialised again
        // before the call.
        TelnebexClient.protocolInit();
        MIMEObject answer = TelnebexClient.getServer(name).Shutdown().execute();
        assertEquals(401, answer.getStatusCode());
        assertTrue(answer.getContent().contains("Please log in"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Server server = TelnebexClient.getServer(name);
        MIMEObject answer = server.Login(TelnebexProperties.getSystemUserID(), "wrong").execute();
        // A wrong password gives the same 401 status as a missing login, but with the text Access
        // refused instead of Please log in.
        assertEquals(401, answer.getStatusCode());
        assertTrue(answer.getContent().contains("Access refused"));
    }
}
