/*
 * Brings up the server in process as the scheduling test does, but without a schedule publisher,
 * and drives the StudyDeployer thread through files in the data directory. publish writes a
 * codebook as new-<id>.xml and waits for new-<id>.ready, whose text the tests read and which is
 * empty on success. The tests then check the result in the database through EntityBean, in the
 * server's root catalog fetched over HTTP, and in the Lucene index. They share one server and one
 * deployer thread, started in start and stopped in stop.
 */
package telnebex.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.Protocol;
import telnebex.api.faster.Catalog;
import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.container.JBoss;
import telnebex.ejbean.EntityBean;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.rdf.RDFObject;
import telnebex.server.index.LuceneIndex;

/**
 * The data directory publisher, running against the in-process web application: a codebook
 * dropped into the data directory is published over HTTP, and unpublished when it is removed.
 */
public class StudyDeployerTest {

    static org.eclipse.jetty.server.Server jetty;

    /**
     * Resolved once, when the class loads; start creates the directory if it is absent.
     */
    static File data = TelnebexConfig.getDataDir();

    @BeforeClass
    public static void start() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        EJBContainer.createServer();
        jetty = JBoss.startWeb();
        TelnebexClient.init();
        // The directory must exist before the deployer thread starts watching it.
        data.mkdirs();
        StudyDeployer.getInstance().setId(TelnebexProperties.getServer());
        new Thread(StudyDeployer.getInstance()).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        StudyDeployer.getInstance().shutdown();
        jetty.stop();
    }

    /** Drops a codebook with that id into the data directory and waits until it is published. */
    static String publish(String id) throws Exception {
        // An old .ready file from an earlier run is removed first, or waitFor would return at once
        // with a stale result.
        File ready = new File(data, "new-" + id + ".ready");
        ready.delete();
        FileUtils.writeAll(new File(data, "new-" + id + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<codeBook ID=\"" + id + "\"><stdyDscr><citation><titlStmt><titl>Survey " + id + "</titl>"
            + "</titlStmt></citation></stdyDscr><dataDscr><var ID=\"V1\" name=\"sex\"><labl>Sex</labl></var>"
            + "</dataDscr></codeBook>", "UTF-8");
        // waitFor gives up after about a minute even if the file never appears, and then the read
        // below runs anyway.
        waitFor(ready, true);
        return FileUtils.readAll(ready);
    }

    static void waitFor(File file, boolean exists) throws Exception {
        // Polls every 100 ms, up to 600 times, until the file's existence matches the wanted
        // state; it does not report a timeout, so callers assert on the outcome afterwards.
        for (int i = 0; i < 600 && file.exists() != exists; i++)
            Thread.sleep(100);
    }

    static boolean inRootCatalog(String id) throws Exception {
        // Fetches the catalog named by the server id from the running web application and looks
        // for a child whose ID is the study's URL under /obj/fStudy/.
        Catalog root = (Catalog) Protocol.getDB().reload(new URL(TelnebexClient.getServerUrl() + "/obj/fCatalog/"
            + TelnebexProperties.getServer()));
        List children = root.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (((RDFObject) children.get(i)).getID().toString().equals(TelnebexClient.getServerUrl() + "/obj/fStudy/" + id))
                return true;
        }
        return false;
    }

    @Test
    public void aDroppedCodebookIsPublished() throws Exception {
        // An empty .ready text is what a successful publish leaves.
        assertEquals("", publish("pub1"));
        assertEquals("Survey pub1", EntityBean.queryColumn("SELECT title FROM StudyEJB WHERE id='pub1'", new Object[0]).get(0));
        // After publishing, the codebook is found under its id alone, without the new- prefix.
        assertTrue(new File(data, "pub1.xml").exists());
        assertTrue(inRootCatalog("pub1"));
        // The index can lag behind the database, so this polls for up to ten seconds before
        // asserting.
        for (int i = 0; i < 100 && !LuceneIndex.getInstance().containsStudy("pub1"); i++)
            Thread.sleep(100);
        assertTrue(LuceneIndex.getInstance().containsStudy("pub1"));
    }

    @Test
    public void aRemovedCodebookIsUnpublished() throws Exception {
        publish("pub2");
        // Deleting the codebook is what tells the deployer to unpublish; pub2.gz disappearing is
        // taken as the sign that it has done so.
        new File(data, "pub2.xml").delete();
        waitFor(new File(data, "pub2.gz"), false);
        // Unpublishing clears the study's own row and its variable rows.
        assertTrue(EntityBean.queryColumn("SELECT id FROM StudyEJB WHERE id='pub2'", new Object[0]).isEmpty());
        assertTrue(EntityBean.queryColumn("SELECT id FROM VariableEJB WHERE studyID='pub2'", new Object[0]).isEmpty());
        assertFalse(inRootCatalog("pub2"));
        assertFalse(LuceneIndex.getInstance().containsStudy("pub2"));
    }

    @Test
    public void aDerivedVariableFileKeepsItsCreator() throws Exception {
        // The .drv file is written before the study is published; its fifth line, someone, must
        // come back as the subject of the statement on the derived variable pub3_VD1.
        FileUtils.writeAll(new File(data, "pub3_VD1.drv"), "bmi\nBody mass\n\nV1 * 2\nsomeone\n", "UTF-8");
        publish("pub3");
        assertEquals("someone", EntityBean.queryColumn("SELECT subjectId FROM StatementEJB WHERE objectType='fVariable'"
            + " AND objectId='pub3_VD1'", new Object[0]).get(0));
        // The derived variable file stays in the data directory after publishing.
        assertTrue(new File(data, "pub3_VD1.drv").exists());
    }
}
