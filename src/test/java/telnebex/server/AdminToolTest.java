/*
 * Reuses the in-process web application of the server web test and checks the admin console over
 * HTTP. Without a login it asks for one; after the system user logs in, it shows the server
 * object's URL and a link to the catalog named like the server.
 */
package telnebex.server;

import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.Bookmark;
import telnebex.container.ServerWebTest;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TelnebexClient;

/**
 * The admin console (/admin, AdminTool) in-process against the database started by bin/db-start.sh.
 */
public class AdminToolTest {

    static String name = TelnebexProperties.getServer();

    @BeforeClass
    public static void start() throws Exception {
        ServerWebTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ServerWebTest.stop();
    }

    @Test
    public void adminPageAsksForALogin() throws Exception {
        // The protocol is initialised again first, and the check expects the page a client gets
        // before it logs in.
        TelnebexClient.protocolInit();
        String page = new Bookmark(new URL(TelnebexClient.getServerUrl() + "/admin/")).execute().getContent();
        assertTrue(page, page.contains("Please log in"));
    }

    @Test
    public void adminPageListsTheServerObjectsAfterLogin() throws Exception {
        TelnebexClient.protocolInit();
        // The login's answer is not checked here; a failed login shows up as a missing server
        // heading in the page.
        TelnebexClient.getServer(name).Login(TelnebexProperties.getSystemUserID(), TelnebexProperties.getSystemUserPwd()).execute();
        String server = TelnebexClient.getServerUrl() + "/obj/cServer/" + name;
        String page = new Bookmark(TelnebexConfig.getAdminURL()).execute().getContent(); // /admin/index.jsp
        assertTrue(page, page.contains("<h3>Server: " + server + "</h3>"));
        // The server's catalog has the same id as the server, so the link ends in /obj/fCatalog/
        // followed by the server name.
        assertTrue(page, page.contains("<a href=\"" + TelnebexClient.getServerUrl() + "/obj/fCatalog/" + name + "\">"));
    }
}
