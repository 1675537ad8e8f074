/*
 * Starts the web application in-process with a temporary data directory and builds a small server:
 * study web1 published through the client with a data file, catalog c1 under the top catalog, and
 * user ann with the role analyst. It asks the server object for a migration package, empties the
 * server and imports the package through the same API. It then checks that the study, data file,
 * catalog, link, user and role are back. stop restores the data directory that was configured when
 * the class was loaded.
 */
package telnebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.common.Server;
import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.container.JBoss;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.faster.CatalogBean;
import telnebex.ejbean.faster.CatalogCache;
import telnebex.ejbean.faster.CatalogHome;
import telnebex.ejbean.faster.StudyBean;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;
import telnebex.server.service.TelnebexClient;

/**
 * The whole server exported and imported again over HTTP, as the configuration tool asks for it:
 * GetMigrationPackage into a zip, the server emptied, ImportMigrationPackage of that zip.
 */
public class MigrationWebTest {

    private static final String[] TABLES = {"StudyEJB", "VariableEJB", "CategoryStatisticEJB", "SectionEJB",
        "DatafileEJB", "CubeEJB", "StatementEJB", "CatalogEJB", "EGMSResourceEJB", "ServerEJB"};

    static org.eclipse.jetty.server.Server jetty;

    /**
     * Read when the class is loaded, before start points the property at a temporary directory, so
     * stop can put the original back.
     */
    static String dataDirectory = TelnebexProperties.getProperty(TelnebexProperties.SERVER_DATADIRECTORY);

    static File data;

    @BeforeClass
    public static void start() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        data = FileUtils.createTempDir("data");
        TelnebexProperties.setProperty(TelnebexProperties.SERVER_DATADIRECTORY, data.getPath());
        jetty = JBoss.startWeb();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        TelnebexProperties.setProperty(TelnebexProperties.SERVER_DATADIRECTORY, dataDirectory);
    }

    @Test
    public void theServerComesBackFromItsMigrationPackage() throws Exception {
        // a small server: study web1 with its data file in catalog c1, user ann with the role analyst
        emptyServer();
        TelnebexClient.init();
        InputStream in = getClass().getResourceAsStream("ddi/codebook.xml");
        File ddi = FileUtils.createTempFile("web1", ".xml");
        FileUtils.writeAll(ddi, FileUtils.readAll(in).replace("http://example.org/test1", "web1")
            .replace("Health and work survey", "Survey on the web"), "UTF-8");
        in.close();
        // The study is published through the client, under the server's own name, from the
        // rewritten DDI copy.
        TelnebexClient.publishStudy("web1", ddi, TelnebexProperties.getServer());
        FileUtils.writeAll(new File(data, "web1_F1.NSDstat"), "data", "UTF-8");
        CatalogHome catalogs = new CatalogHome();
        catalogs.create("c1").setLabel("Surveys");
        // c1 is linked under the server's catalog and web1 under c1, so the exported package
        // carries this two-level tree.
        catalogs.findByPrimaryKey(TelnebexProperties.getServer()).AddChild(new CatalogBean("c1"));
        catalogs.findByPrimaryKey("c1").AddChild(new StudyBean("web1"));
        // The role, the user and the link between them are written by SQL, bypassing the server's
        // own user handling.
        EntityBean.update("INSERT INTO RoleEJB (id) VALUES ('analyst')", new Object[0]);
        EntityBean.update("INSERT INTO UserEJB (id, password) VALUES ('ann', 'secret')", new Object[0]);
        EntityBean.update("INSERT INTO userRole (id, roleID) VALUES ('ann', 'analyst')", new Object[0]);

        Server server = TelnebexClient.getServerInstance();
        // The answer is either a text beginning with EXCEPTION: or, as its later use as a File
        // shows, the path of the package zip.
        String zip = server.GetMigrationPackage("", null);
        assertFalse(zip, zip.startsWith("EXCEPTION:"));

        emptyServer();
        FileUtils.deleteContent(data);
        // emptyServer deleted analyst, and it is put back before the import because the roles of
        // imported users are checked against the server's roles.
        EntityBean.update("INSERT INTO RoleEJB (id) VALUES ('analyst')", new Object[0]);
        // GetServerIsEmpty answers 1 here, and the import that follows is expected to return 0.
        assertEquals("1", server.GetServerIsEmpty(null));
        assertEquals("0", server.ImportMigrationPackage(new File(zip), null));

        assertEquals("Survey on the web", EntityBean.queryColumn("SELECT title FROM StudyEJB WHERE id='web1'",
            new Object[0]).get(0));
        assertTrue(new File(data, "web1_F1.NSDstat").exists());
        assertEquals("Surveys", catalogs.findByPrimaryKey("c1").getLabel());
        assertEquals("web1", EntityBean.queryColumn("SELECT objectId FROM StatementEJB WHERE subjectId='c1'",
            new Object[0]).get(0));
        assertEquals("secret", EntityBean.queryColumn("SELECT password FROM UserEJB WHERE id='ann'",
            new Object[0]).get(0));
        assertEquals("analyst", EntityBean.queryColumn("SELECT roleID FROM userRole WHERE id='ann'",
            new Object[0]).get(0));
    }

    /**
     * Besides the listed tables, it removes ann, her role links and the analyst role, then creates
     * the server object again. The catalog cache is cleared after the rows are deleted, so
     * catalogs read later come from the emptied tables.
     */
    private void emptyServer() throws Exception {
        for (int i = 0; i < TABLES.length; i++) {
            EntityBean.update("DELETE FROM " + TABLES[i], new Object[0]);
        }
        EntityBean.update("DELETE FROM UserEJB WHERE id='ann'", new Object[0]);
        EntityBean.update("DELETE FROM userRole WHERE id='ann'", new Object[0]);
        EntityBean.update("DELETE FROM RoleEJB WHERE id='analyst'", new Object[0]);
        EJBContainer.createServer();
        CatalogCache.clear();
    }
}
