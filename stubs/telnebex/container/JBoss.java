package telnebex.container;

import java.io.File;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;

import telnebex.ejbean.security.EJBAction;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.jboss.TelnebexService;

/**
 * Stands in for the JBoss application server: run from the server home (run.jar), it deploys the
 * beans (EJBContainer), serves the web application src/main/webapp, the admin web application
 * src/main/webapp/admin (/admin) and the web root's temporary files (/telnebex/temp) on the bind
 * address and port of the settings with an embedded Jetty (one session id for both web
 * applications, as JBoss's emptySessionPath gives), and creates and starts the MBean
 * TelnebexService. The installation's first data follows once the MBean's TableControl has
 * built the tables.
 */
public class JBoss {

    public static void main(String[] args) throws Exception {
        EJBContainer.deploy();
        startWeb();
        new TelnebexService().start();
        EJBContainer.createServer();
    }

    /** Starts Jetty with the web applications; their classes come from the server's class path. */
    public static Server startWeb() throws Exception {
        String ip = TelnebexProperties.getBindIP();
        Server jetty = new Server(new InetSocketAddress(ip == null ? "127.0.0.1" : ip,
            Integer.parseInt(TelnebexProperties.getBindPort())));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        WebAppContext root = webApp("src/main/webapp", "/");
        // the bridge's session (NEOOM2EJBInternal's session id) ends with the web session
        root.getSessionHandler().addEventListener(new HttpSessionListener() {
            public void sessionCreated(HttpSessionEvent event) {
            }

            public void sessionDestroyed(HttpSessionEvent event) {
                EJBAction.removeSession(event.getSession().getId());
            }
        });
        contexts.addHandler(root);
        contexts.addHandler(webApp("src/main/webapp/admin", "/admin"));
        // the web root's temporary files (downloads)
        ContextHandler temp = new ContextHandler("/telnebex/temp");
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(TelnebexConfig.getWebAccessibleTempDir().getAbsolutePath());
        temp.setHandler(files);
        contexts.addHandler(temp);
        jetty.setHandler(contexts);
        jetty.start();
        return jetty;
    }

    static WebAppContext webApp(String dir, String path) {
        WebAppContext webapp = new WebAppContext(new File(TelnebexProperties.getServerHome(), dir).getPath(), path);
        webapp.setParentLoaderPriority(true);
        webapp.getSessionHandler().getSessionCookieConfig().setPath("/");
        return webapp;
    }
}
