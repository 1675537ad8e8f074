/*
 * Builds a small server directly in the database: a study loaded from a DDI test resource with a
 * data file, and an E-GMS resource with a document, both in catalog c1. It exports each as a
 * publishing package and writes a bundle zip of user and structure RDF plus a version file into
 * one work directory. It then empties the server, writes the work directory's path into a location
 * file and runs the migration import on it, checking that study, files, catalog links, user and
 * role come back. A second test checks that the user verifier reports roles named in user.rdf that
 * the server lacks.
 */
package telnebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

import telnebex.api.Version;
import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.common.ServerMainBean;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.StudyBean;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;
import telnebex.util.TelnebexPublishingPackage;
import telnebex.util.ZipUtil;

/**
 * Exports a study and an E-GMS resource of a small server as publishing packages, empties the
 * server and imports them back with the bundle's user and structure files through MigrationImport
 * (database started by bin/db-start.sh).
 */
public class MigrationImportTest {

    /**
     * Tables that emptyServer clears completely. Users and their role links are deleted only for
     * ann, so other accounts stay.
     */
    private static final String[] TABLES = {"StudyEJB", "VariableEJB", "CategoryStatisticEJB", "SectionEJB",
        "DatafileEJB", "CubeEJB", "StatementEJB", "CatalogEJB", "EGMSResourceEJB", "ServerEJB"};

    private File data;

    @Test
    public void importsTheExportedPackagesAndTheBundle() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        // Data files go to a fresh temporary directory, which is set as the server's data
        // directory before anything is written.
        data = FileUtils.createTempDir("data");
        TelnebexProperties.setProperty(TelnebexProperties.SERVER_DATADIRECTORY, data.getPath());
        File work = FileUtils.createTempDir("migration");

        // a small server: a study with a data file and an E-GMS resource with its document, in catalog c1
        emptyServer();
        InputStream in = getClass().getResourceAsStream("ddi/codebook.xml");
        File ddi = new File(work, "mig1.xml");
        // The DDI copy gets mig1 as its study id and Migrated survey as its title, so the later
        // checks can tell this study apart.
        FileUtils.writeAll(ddi, FileUtils.readAll(in).replace("http://example.org/test1", "mig1")
            .replace("Health and work survey", "Migrated survey"), "UTF-8");
        in.close();
        new StudyBean("mig1").AddDDI(ddi, "en", null);
        StudyLocal study = ServerMainBean.getStudyHome().findByKey("mig1");
        // The catalog row is inserted by SQL, and the study is then linked to it through the
        // catalog bean's AddChild.
        EntityBean.update("INSERT INTO CatalogEJB (id, label) VALUES ('c1', 'Surveys')", new Object[0]);
        MigrationUtils.getCatalogLocalHome().findByPrimaryKey("c1").AddChild(study);
        // A data file named after the study is placed in the data directory; after the import the
        // test checks that it is there again.
        FileUtils.writeAll(new File(data, "mig1_F1.NSDstat"), "data", "UTF-8");
        EntityBean.update("INSERT INTO EGMSResourceEJB (id, externalId, label, language) VALUES"
            + " ('EGMS1', 'EGMS1', 'Annual report', 'en')", new Object[0]);
        // The document goes under the data resource directory in a folder named after the
        // resource; after the import it is expected under resource/EGMS1 inside the data
        // directory.
        File doc = new File(TelnebexConfig.getDataResourceDir(), "EGMS1/report.txt");
        doc.getParentFile().mkdirs();
        FileUtils.writeAll(doc, "report", "UTF-8");

        // its packages, as MigrationExport makes them
        File packages = new File(work, "PublishingPackages");
        packages.mkdirs();
        TelnebexPublishingPackage npp = new TelnebexPublishingPackage("mig1", "STUDY");
        npp.addCatalog("c1");
        // The study's package carries its DDI and its files for the study's language, with c1 as
        // its catalog.
        npp.addLanguage(study.getLanguage(), study.GetDDI(), study.getFiles());
        npp.savePackage();
        // savePackage writes the zip to the package's own file, which is then moved into the
        // packages folder under the id_Study.zip name.
        npp.getPackageFile().renameTo(new File(packages, "mig1_Study.zip"));
        EGMSResourceLocal egms = ServerMainBean.getEGMSResourceHome().findByKey("EGMS1");
        npp = new TelnebexPublishingPackage("EGMS1", "EGMS");
        npp.addCatalog("c1");
        npp.addLanguage(egms.getDeployLanguage(), egms);
        npp.savePackage();
        npp.getPackageFile().renameTo(new File(packages, "EGMS1_Egms.zip"));

        // the bundle, in the form TelnebexBundle writes it
        File bundle = new File(work, "bundle");
        bundle.mkdirs();
        // ann's role is given as a bag pointing at the analyst role, and her password in plain
        // text; the checks at the end read both back from the user tables.
        FileUtils.writeAll(new File(bundle, "user.rdf"), "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<r:RDF xmlns:r=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:n=\"http://www.telnebex.org/rdf/\""
            + " xmlns:p1=\"http://www.telnebex.org/rdf/acu/\" xmlns:n5=\"http://www.telnebex.org/rdf/acu/User#\">\n"
            + "<p1:User r:about=\"./obj/aUser/ann\">\n"
            + "<n5:password>secret</n5:password>\n"
            + "<n5:roles>\n<r:Bag>\n<r:_1 r:resource=\"/obj/aRole/analyst\" />\n</r:Bag>\n</n5:roles>\n"
            + "<n:label>Ann</n:label>\n</p1:User>\n</r:RDF>\n", "UTF-8");
        // The structure lists c1 as the only child of the top catalog and gives c1 its label.
        FileUtils.writeAll(new File(bundle, "structure.rdf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<r:RDF xmlns:r=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
            + " xmlns:s=\"http://www.w3.org/TR/1999/PR-rdf-schema-19990303#\""
            + " xmlns:n0=\"http://www.telnebex.org/rdf/faster/\" xmlns:n1=\"http://www.telnebex.org/rdf/faster/Catalog#\">\n"
            + "<n0:Catalog r:about=\"./obj/fCatalog/@server.name@\">\n"
            + "<n1:children><r:Bag><r:_1 r:resource=\"./obj/fCatalog/c1\"/></r:Bag></n1:children>\n</n0:Catalog>\n"
            + "<n0:Catalog r:about=\"./obj/fCatalog/c1\">\n<s:label>Surveys</s:label>\n</n0:Catalog>\n</r:RDF>\n",
            "UTF-8");
        // The bundle folder is zipped and then deleted, so the work directory holds the zip and
        // not the loose files.
        ZipUtil.zipDir(bundle, new File(work, "TelnebexBundle.zip"));
        FileUtils.recursiveDelete(bundle);
        FileUtils.writeAll(new File(work, "version.txt"), Version.getVersion(), "UTF-8");

        // onto an empty server
        emptyServer();
        // The data files are deleted too, so the file checks after the import can only pass if the
        // import restores them.
        FileUtils.deleteContent(data);
        // analyst is deleted and inserted again, so the server holds the role exactly once before
        // ann's link to it is imported.
        EntityBean.update("DELETE FROM RoleEJB WHERE id='analyst'", new Object[0]);
        EntityBean.update("INSERT INTO RoleEJB (id) VALUES ('analyst')", new Object[0]);
        // The import is given a file whose content is the work directory's path, not the directory
        // itself.
        File location = new File(FileUtils.createTempDir("location"), "location.txt");
        FileUtils.writeAll(location, work.getPath(), "UTF-8");
        assertEquals("0", new MigrationImport().importMigrationPackageOrBundle(location));

        assertEquals("Migrated survey", ServerMainBean.getStudyHome().findByKey("mig1").getLabel());
        assertTrue(new File(data, "mig1_F1.NSDstat").exists());
        assertEquals("Annual report", ServerMainBean.getEGMSResourceHome().findByKey("EGMS1").getLabel());
        assertTrue(new File(data, "resource/EGMS1/report.txt").exists());
        CatalogLocal c1 = MigrationUtils.getCatalogLocalHome().findByPrimaryKey("c1");
        assertEquals("Surveys", c1.getLabel());
        Collection datasets = c1.getDatasets();
        assertEquals("mig1", ((StudyLocal) datasets.iterator().next()).getId());
        // Both the study and the resource were packaged with catalog c1, so two statements with c1
        // as subject are expected.
        assertEquals(2, EntityBean.queryColumn("SELECT objectId FROM StatementEJB WHERE subjectId='c1'",
            new Object[0]).size());
        assertEquals("secret", EntityBean.queryColumn("SELECT password FROM UserEJB WHERE id='ann'",
            new Object[0]).get(0));
        assertEquals("analyst", EntityBean.queryColumn("SELECT roleID FROM userRole WHERE id='ann'",
            new Object[0]).get(0));
    }

    @Test
    public void rolesOfTheUsersAreCheckedAgainstTheServer() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        // user.rdf is not written yet, so the first check runs on a file that does not exist and
        // must report no missing roles.
        File users = new File(FileUtils.createTempDir("bundle"), "user.rdf");
        assertFalse(new UserRdfVerifier(users).rolesAreMissing());
        FileUtils.writeAll(users, "<r:RDF xmlns:r=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
            + " xmlns:p1=\"http://www.telnebex.org/rdf/acu/\" xmlns:n5=\"http://www.telnebex.org/rdf/acu/User#\">"
            + "<p1:User r:about=\"./obj/aUser/bob\"><n5:roles><r:Bag><r:_1 r:resource=\"/obj/aRole/ghost\"/></r:Bag>"
            + "</n5:roles></p1:User></r:RDF>", "UTF-8");
        // The role URI /obj/aRole/ghost names no role on the server, and it is reported by its
        // bare id.
        assertEquals(Arrays.asList("ghost"), new UserRdfVerifier(users).getMissingRoles());
    }

    /**
     * Deletes the rows of every listed table, so ServerEJB is empty afterwards. It then gives
     * ServerEJB the single row of this server and creates the catalog named like the server again,
     * leaving a server with only its top catalog.
     */
    private void emptyServer() throws Exception {
        for (int i = 0; i < TABLES.length; i++) {
            EntityBean.update("DELETE FROM " + TABLES[i], new Object[0]);
        }
        EntityBean.update("DELETE FROM UserEJB WHERE id='ann'", new Object[0]);
        EntityBean.update("DELETE FROM userRole WHERE id='ann'", new Object[0]);
        EntityBean.update("INSERT INTO ServerEJB (id) VALUES (?)", new Object[] {TelnebexProperties.getServer()});
        MigrationUtils.getCatalogLocalHome().create(TelnebexProperties.getServer());
    }
}
