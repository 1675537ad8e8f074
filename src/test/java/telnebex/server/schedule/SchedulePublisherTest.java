/*
 * Brings up the whole server in process before the tests: tables, EJB container, Jetty web
 * application and client. It then starts a SchedulePublisher thread beside the StudyDeployer
 * thread, both under the configured server id. The tests publish zipped packages through
 * NEOOMMainBean, then watch the schedule directory and the data directory, and read the StudyEJB,
 * StatementEJB and EGMSResourceEJB tables directly through EntityBean. All tests share the one
 * server from start, which stop tears down.
 */
package telnebex.server.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.container.JBoss;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.StudyDeployer;
import telnebex.server.service.TableControl;
import telnebex.server.service.TelnebexClient;
import telnebex.util.ZipUtil;

/**
 * A publishing package with a schedule date goes into the schedule directory and is published by
 * the schedule publisher's thread when it is due, against the in-process web application, with the
 * data directory publisher running beside it as on a running server.
 */
public class SchedulePublisherTest {

    /**
     * Kept so stop can shut down the web application that start launched.
     */
    static org.eclipse.jetty.server.Server jetty;

    /**
     * The publisher running on its own thread; kept so stop can end that thread through shutdown.
     */
    static SchedulePublisher publisher;

    @BeforeClass
    public static void start() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        EJBContainer.createServer();
        jetty = JBoss.startWeb();
        TelnebexClient.init();
        // Both background threads start only after the web application and the client are up, so
        // anything they publish has a server to reach.
        publisher = new SchedulePublisher(TelnebexProperties.getServer());
        Thread thread = new Thread(publisher);
        thread.setName("SchedulePublisher");
        thread.start();
        // The deployer gets the server id before its thread starts, so it runs with that id from
        // the first pass.
        StudyDeployer.getInstance().setId(TelnebexProperties.getServer());
        new Thread(StudyDeployer.getInstance()).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The two background threads are ended before Jetty stops.
        publisher.shutdown();
        StudyDeployer.getInstance().shutdown();
        jetty.stop();
    }

    @Test
    public void aScheduledPackageIsPublishedWhenDue() throws Exception {
        // Rows left for sched1 by an earlier run are removed first, so the checks below see only
        // this run's rows.
        EntityBean.update("DELETE FROM StudyEJB WHERE id='sched1'", new Object[0]);
        EntityBean.update("DELETE FROM StatementEJB WHERE objectId='sched1'", new Object[0]);
        File dir = FileUtils.createTempDir("package");
        // The schedule date is now plus 120 s written to the minute, which drops the seconds; at
        // 10:00:45, for example, it reads 10:02, so the package falls due between one and two
        // minutes from now.
        FileUtils.writeAll(new File(dir, "Manifest.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<TelnebexPublishingPackage Version=\"1.0\" Type=\"STUDY\" ID=\"sched1\" ScheduleDate=\""
            + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 120000)) + "\">\n"
            + "<Default Lang=\"en\">\n<DDI File=\"sched1.xml\" />\n<Datafile ID=\"F1\" File=\"sched1.NSDstat\" />\n"
            + "</Default>\n<Translations>\n</Translations>\n<Catalogs>\n<Catalog ID=\"" + TelnebexProperties.getServer()
            + "\" />\n</Catalogs>\n<Notifications>\n<Notification Lang=\"en\">Published</Notification>\n"
            + "</Notifications>\n</TelnebexPublishingPackage>\n", "UTF-8");
        // The fileDscr ID F1 matches the Datafile ID in the manifest, which ties sched1.NSDstat to
        // this codebook.
        FileUtils.writeAll(new File(dir, "sched1.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<codeBook ID=\"sched1\"><stdyDscr><citation><titlStmt><titl>Scheduled survey</titl></titlStmt>"
            + "</citation></stdyDscr><fileDscr ID=\"F1\"><fileTxt><fileName>s.sav</fileName></fileTxt></fileDscr><dataDscr><var ID=\"V1\" name=\"sex\"><location fileid=\"F1\"/>"
            + "<labl>Sex</labl></var></dataDscr></codeBook>", "UTF-8");
        FileUtils.writeAll(new File(dir, "sched1.NSDstat"), "data", "UTF-8");
        File zip = FileUtils.createTempFile("sched1", ".zip");
        ZipUtil.zipDir(dir, zip);

        // PublishFile answers with content 0 for this package, and until the package is due its
        // codebook sits in the schedule directory.
        assertEquals("0", NEOOMMainBean.getServer().PublishFile(zip).getContent());
        File ddi = new File(TelnebexConfig.getDataScheduleDir(), "sched1.xml");
        assertTrue(ddi.exists());

        // 1800 sleeps of 100 ms allow up to three minutes for the publisher to take the codebook
        // out of the schedule directory.
        for (int i = 0; i < 1800 && ddi.exists(); i++) // due in one to two minutes
            Thread.sleep(100);
        // Up to another ten seconds for the study row to appear with scheduleDate cleared, since
        // the deployer finishes the publishing after the file leaves the schedule directory.
        for (int i = 0; i < 100 && EntityBean.queryColumn("SELECT id FROM StudyEJB WHERE id='sched1' AND scheduleDate IS"
                + " NULL", new Object[0]).isEmpty(); i++)
            Thread.sleep(100);
        // The title comes from the codebook's titl element.
        assertEquals("Scheduled survey", EntityBean.queryColumn("SELECT title FROM StudyEJB WHERE id='sched1'",
            new Object[0]).get(0));
        // The data file is stored under the study id and the file id joined by an underscore:
        // sched1 and F1 give sched1_F1.NSDstat.
        assertTrue(new File(TelnebexConfig.getDataDir(), "sched1_F1.NSDstat").exists());
        // A statement row links the study to the server id as its subject, the same id the
        // manifest's Catalog element names.
        assertFalse(EntityBean.queryColumn("SELECT id FROM StatementEJB WHERE objectId='sched1' AND subjectId=?",
            new Object[] {TelnebexProperties.getServer()}).isEmpty());
        // Once the study is deployed, no copy of the package is left in scheduledPackages.
        assertFalse(new File(TelnebexConfig.getServerHome(), "data/scheduledPackages/sched1.zip").exists());
    }

    /** Only a study's deployer removes its kept package, which would otherwise stay as not yet published. */
    @Test
    public void aScheduledResourcePackageIsNotKept() throws Exception {
        // Builds an EGMS resource package with a schedule date and one RDF file.
        File dir = FileUtils.createTempDir("package");
        FileUtils.writeAll(new File(dir, "Manifest.xml"), "<TelnebexPublishingPackage Version=\"1.0\" Type=\"EGMS\""
            + " ID=\"EGMS9\" ScheduleDate=\"2000-01-01 10:00\">\n<Default Lang=\"en\">\n<EGMS EGMSFile=\"EGMS9.rdf\" />\n"
            + "</Default>\n</TelnebexPublishingPackage>\n", "UTF-8");
        FileUtils.writeAll(new File(dir, "EGMS9.rdf"), "<r:RDF/>", "UTF-8");
        File zip = FileUtils.createTempFile("egms9", ".zip");
        ZipUtil.zipDir(dir, zip);
        assertEquals("0", NEOOMMainBean.getServer().PublishFile(zip).getContent());
        // The resource row and its scheduled file are removed at once, so no trace is left for
        // later runs.
        EntityBean.update("DELETE FROM EGMSResourceEJB WHERE id='EGMS9'", new Object[0]);
        new File(TelnebexConfig.getDataScheduleDir(), "EGMS9.rdf").delete();
        // Checked straight after PublishFile returns, with no waiting.
        assertFalse(new File(TelnebexConfig.getServerHome(), "data/scheduledPackages/EGMS9.zip").exists());
    }

    @Test
    public void aZipWithoutManifestIsNotAPublishingPackage() throws Exception {
        // The archive holds only x.xml, with no Manifest.xml.
        File dir = FileUtils.createTempDir("package");
        FileUtils.writeAll(new File(dir, "x.xml"), "<codeBook/>", "UTF-8");
        File zip = FileUtils.createTempFile("nomanifest", ".zip");
        ZipUtil.zipDir(dir, zip);
        try {
            NEOOMMainBean.getServer().PublishFile(zip);
            fail();
        } catch (Exception e) {
            // The refusal is recognised by the start of the exception message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Not a publishing package"));
        }
    }
}
