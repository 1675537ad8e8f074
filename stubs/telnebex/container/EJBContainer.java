package telnebex.container;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.naming.InitialContext;
import javax.security.auth.login.Configuration;

import org.mariadb.jdbc.MariaDbPoolDataSource;

import telnebex.ejbean.BridgeBean;
import telnebex.ejbean.BridgeLocal;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.acu.RoleHome;
import telnebex.ejbean.acu.UserHome;
import telnebex.ejbean.common.EGMSResourceHome;
import telnebex.ejbean.common.ServerHome;
import telnebex.ejbean.common.StatementHome;
import telnebex.ejbean.faster.CatalogHome;
import telnebex.ejbean.faster.StudyHome;
import telnebex.ejbean.faster.VariableHome;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;

/**
 * Stands in for the JBoss deployment of telnebex-ds.xml, neoom2ejb.ear and login-config.xml: binds
 * the database's DataSource under the JNDI name of the property database.jdbcdatasource, binds the
 * local homes under java:/comp/env/ejb/&lt;prefix&gt;&lt;Name&gt;, and installs the JAAS configuration
 * META-INF/login.config ("client-login"). JNDI itself is the in-memory simple-jndi (jndi.properties).
 * createServer stands in for the installation's first data: the server row, its root catalog (both
 * named server.name) and the system user. The bridge runs with the classes of the deployed ear
 * (TelnebexConfig.getDeployEarFile(), where config/acu.xml puts the security proxies the policy
 * compiled) as its context class loader, deployed again when the ear changes.
 */
public class EJBContainer {

    public static void deploy() throws Exception {
        InitialContext ctx = new InitialContext();

        MariaDbPoolDataSource ds = new MariaDbPoolDataSource(TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCURL));
        ds.setUser(TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCUSER));
        ds.setPassword(TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCPASSWORD));
        ctx.rebind(TelnebexProperties.getJdbcDataSource(), ds);

        ctx.rebind("java:/comp/env/ejb/fStudy", new StudyHome());
        ctx.rebind("java:/comp/env/ejb/fCatalog", new CatalogHome());
        ctx.rebind("java:/comp/env/ejb/fVariable", new VariableHome());
        ctx.rebind("java:/comp/env/ejb/cServer", new ServerHome());
        ctx.rebind("java:/comp/env/ejb/cStatement", new StatementHome());
        ctx.rebind("java:/comp/env/ejb/cEGMSResource", new EGMSResourceHome());
        ctx.rebind("java:/comp/env/ejb/aUser", new UserHome());
        ctx.rebind("java:/comp/env/ejb/aRole", new RoleHome());
        final BridgeBean bridge = new BridgeBean();
        ctx.rebind("java:/comp/env/ejb/Bridge", Proxy.newProxyInstance(BridgeLocal.class.getClassLoader(),
            new Class[] {BridgeLocal.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(getEarClassLoader());
                    try {
                        return m.invoke(bridge, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    } finally {
                        Thread.currentThread().setContextClassLoader(loader);
                    }
                }
            }));

        if (System.getProperty("java.security.auth.login.config") == null) {
            System.setProperty("java.security.auth.login.config",
                EJBContainer.class.getResource("/META-INF/login.config").toString());
            Configuration.getConfiguration().refresh();
        }
    }

    private static long earDeployed = -1;

    private static URLClassLoader ear;

    /** The classes of the deployed ear, loaded again when the file has changed. */
    static synchronized ClassLoader getEarClassLoader() throws Exception {
        File file = TelnebexConfig.getDeployEarFile();
        if (file.lastModified() != earDeployed) {
            if (ear != null)
                ear.close();
            earDeployed = file.lastModified();
            ear = new URLClassLoader(new URL[] {file.toURI().toURL()}, EJBContainer.class.getClassLoader());
        }
        return ear;
    }

    /** Adds the server row, the root catalog and the system user where they are missing. */
    public static void createServer() throws Exception {
        String name = TelnebexProperties.getServer();
        if (EntityBean.queryColumn("SELECT id FROM ServerEJB", new Object[0]).isEmpty()) {
            EntityBean.update("INSERT INTO ServerEJB (id, label) VALUES (?,?)", new Object[] {name, name});
        }
        if (new CatalogHome().findBean(name) == null) {
            new CatalogHome().create(name).setLabel(name);
        }
        String user = TelnebexProperties.getSystemUserID();
        if (new UserHome().findBean(user) == null) {
            EntityBean.update("INSERT INTO UserEJB (id, password) VALUES (?,?)",
                new Object[] {user, TelnebexProperties.getSystemUserPwd()});
        }
    }
}
