/*
 * Compiles an access policy from the read.acu test resource into source files, builds the security
 * extension from them, deploys the container and starts the web application. It then checks
 * through the client API that reading the server object works while a shutdown is refused. stop
 * undoes the build by deleting the deployed ear, the parser's tree, and the ext and image
 * directories under the configuration directory.
 */
package telnebex.ejbean.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.container.JBoss;
import telnebex.server.SecurityAndExtensionBeanBuilder;
import telnebex.server.acu.AccessControlUnit;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;
import telnebex.server.service.TelnebexClient;

/**
 * A policy that lets everybody read (read.acu: toRDF is a read) compiled and built into the ear
 * by config/acu.xml as the server does, and the web application in-process: the security proxy
 * lets an object be read and refuses a method that is no read.
 */
public class SecurityProxyTest {

    static org.eclipse.jetty.server.Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        // The policy file is located on the class path next to this class, and its sources are
        // created for the extension beans named by the builder.
        AccessControlUnit.createSourceFiles(new File(SecurityProxyTest.class.getResource("read.acu").toURI()),
            SecurityAndExtensionBeanBuilder.ext_nesstarbeans, false);
        // The setup expects 0 from createExtension and fails before anything is deployed
        // otherwise.
        assertEquals(0, SecurityAndExtensionBeanBuilder.createExtension(false));
        EJBContainer.deploy();
        EJBContainer.createServer();
        jetty = JBoss.startWeb();
        TelnebexClient.protocolInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        TelnebexConfig.getDeployEarFile().delete();
        ParserManager.deleteTree();
        FileUtils.recursiveDelete(new File(TelnebexConfig.getConfigDir(), "ext"));
        FileUtils.recursiveDelete(new File(TelnebexConfig.getConfigDir(), "image"));
    }

    @Test
    public void readIsAllowedOtherMethodsAreRefused() throws Exception {
        String name = TelnebexProperties.getServer();
        MIMEObject rdf = new Bookmark(new URL(TelnebexClient.getServerUrl() + "/obj/cServer/" + name)).execute();
        assertEquals("text/xml", rdf.getType());
        // Under the policy Shutdown is not a read, so the server answers 401 with Access refused,
        // even though the same object could just be read.
        MIMEObject answer = TelnebexClient.getServer(name).Shutdown().execute();
        assertEquals(401, answer.getStatusCode());
        assertTrue(answer.getContent().contains("Access refused"));
    }
}
