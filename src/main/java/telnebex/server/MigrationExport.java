/*
 * Builds a migration package from the server's current content. It fills one root directory with
 * DerivedVars.txt and a PublishingPackages folder, which holds one zip per study, cube and EGMS
 * resource plus copied scheduled package files. The root also gets TelnebexBundle.zip and
 * version.txt. executeGetMigrationPackage runs the steps in a fixed order that shares instance
 * state: makeDirs sets tempDir and nppDir before anything writes, and the id lists are filled
 * before the package loops read them. With a non-empty settings path the root is that directory
 * and is returned as is. Otherwise a temp directory is zipped into the install directory.
 */
package telnebex.server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import telnebex.api.MIMEObject;
import telnebex.api.URLUnderscoreReplacer;
import telnebex.api.Version;
import telnebex.api.utils.FileUtils;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.common.ServerMainBean;
import telnebex.ejbean.common.StatementLocal;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.DatafileLocal;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexBundle;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.TelnebexPublishingPackage;
import telnebex.util.ZipUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MigrationExport {

    private static Log logger = LogFactory.getLog(MigrationExport.class);
    /**
     * Root of the package: the settings directory in catalog mode, otherwise a new temp directory.
     */
    private File tempDir;
    /**
     * Always tempDir/PublishingPackages; every publishing package and scheduled file lands here.
     */
    private File nppDir;
    private List<String> studyIds;
    private List<String> cubeIds;
    private List<String> egmsIds;
    private List<String> failedItems;
    /**
     * Receives progress messages. It is created fresh on each run before any step that reports.
     */
    private MigrationStatusFromServer migrationStatus;
    /**
     * The pattern contains colons and is used only for the start log line. File names use
     * getMigrationFileName's own pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss");
    /**
     * Target directory path. When it is non-empty, the export writes there and skips zipping.
     */
    private String settings;

    boolean exportToCatalog;

    /**
     * Underscore replacement is disabled for the whole export and re-enabled in finally even on
     * failure. Exceptions are not rethrown but returned as a MIME string starting with
     * "EXCEPTION:", so callers must check that prefix.
     */
    public MIMEObject getMigrationPackage(String Settings) throws Exception {
        try {
            URLUnderscoreReplacer.disable();
            return executeGetMigrationPackage(Settings);
        } catch (Exception e) {
            logger.error(e, e);
            String message = "EXCEPTION:" + e.getMessage();
            return ServerMainBean.MIMEifyString(message);
        } finally {
            URLUnderscoreReplacer.enable();
        }
    }

    private MIMEObject executeGetMigrationPackage(String Settings) throws Exception {

        this.settings = Settings;
        // For example, null or "" selects zip mode, while "/srv/export" writes directly into that
        // directory.
        this.exportToCatalog = this.settings != null && !this.settings.equals("");

        long startTime = System.currentTimeMillis();
        String dateStr = dateFormat.format(startTime);
        logger.info("getMigrationPackage started at " + dateStr);
        makeDirs();
        logger.info(" makeDirs complete");
        failedItems = new ArrayList<String>();
        migrationStatus = new MigrationStatusFromServer();
        logger.info("migrationstatus fetched");
        exportDerivedVariables();
        logger.info("derived variables exported");
        createPublishingPackages();
        logger.info("createPublishingPackages complete");
        createBundle();
        logger.info("createBundle complete");
        createVersionFile();
        logger.info("createVersionFile complete");

        // In catalog mode the returned path is the directory itself rather than a zip.
        File migrationFile = tempDir;
        if(!exportToCatalog) {
            migrationFile = saveMigrationPackage();
            logger.info("saveMigrationFile complete");
        }

        // Dividing by 1000F keeps fractions, e.g. 2500 ms logs as 2.5 seconds.
        float elapsedTimeSec = (System.currentTimeMillis() - startTime)/1000F;
        logger.info("getMigrationPackage finished after " + elapsedTimeSec +
                    " seconds");
        return ServerMainBean.MIMEifyString(migrationFile.getAbsolutePath());
    }

    private void makeDirs()
            throws Exception {

        if(exportToCatalog) {
            tempDir = new File(settings);
        } else {
            tempDir = FileUtils.createTempDir("MigrationExport");
        }
        nppDir = new File(tempDir, "PublishingPackages");
        // File.delete only removes an empty directory, so files left by an earlier export into the
        // same settings directory are deleted first. mkdirs also creates a missing settings directory.
        File[] oldFiles = nppDir.listFiles();
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                oldFile.delete();
            }
        }
        nppDir.delete();
        nppDir.mkdirs();
    }

    /**
     * Copies the bundle built by TelnebexBundle into the package root under a fixed name.
     */
    private void createBundle()
            throws Exception {
        String message = ServerTranslation.translate("creating.bundle.file");
        // The cancel check precedes each progress message here and in every per-item loop, so a
        // cancel request is looked at between steps and items.
        MigrationUtils.checkIfUserCanceled(migrationStatus);
        migrationStatus.sendMigrationMessage(message);
        TelnebexBundle bundle = new TelnebexBundle();
        File bundleFile = bundle.createMigrationBundle();
        File newBundleFile = new File(tempDir, "TelnebexBundle.zip");
        FileOp.copyFile(bundleFile, newBundleFile);
    }

    private void exportDerivedVariables()
            throws Exception {
        File varFile = new File(tempDir, "DerivedVars.txt");
        DerivedVariablesMigrator.exportDerivedVariables(varFile);
    }

    private void createPublishingPackages()
            throws Exception {
        String message = ServerTranslation.translate("getting.resources");
        MigrationUtils.checkIfUserCanceled(migrationStatus);
        migrationStatus.sendMigrationMessage(message);

        // The two fill calls must run first because the three create loops iterate the lists they
        // build.
        fillStudiesAndCubeLists();
        fillEgmsResourcesList();
        createStudyPublishingPackages();
        createCubePublishingPackages();
        createEgmsPublishingPackages();
        createScheduledPublishingPackages();
    }

    @SuppressWarnings("unchecked")
    private void fillStudiesAndCubeLists()
            throws Exception {
        // Lists are rebuilt on every run. A dataset with numCubes null or 0 is a study, any other
        // count is a cube, and contains() keeps a dataset listed in several catalogs only once.
        studyIds = new ArrayList<String>();
        cubeIds = new ArrayList<String>();
        Collection<CatalogLocal> catalogs = MigrationUtils.getCatalogLocalHome().findAll();
        for (CatalogLocal catalog : catalogs) {
            Collection<StudyLocal> datasets = catalog.getDatasets();
            for (StudyLocal study : datasets) {
                String studyId = study.getId();
                if (study.getNumCubes() == null || study.getNumCubes().intValue() == 0) {
                    if (!studyIds.contains(studyId)) { studyIds.add(studyId); }
                } else {
                    if (!cubeIds.contains(studyId)) { cubeIds.add(studyId); }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void fillEgmsResourcesList()
            throws Exception {
        egmsIds = new ArrayList<String>();
        Collection<EGMSResourceLocal> egmsResources = MigrationUtils.getEGMSResourceLocalHome().findAll();
        for (EGMSResourceLocal egmsResource : egmsResources) {
            // Only resources with an external id and no study are exported. They are keyed by
            // external id with duplicates dropped, e.g. two resources sharing external id X give
            // one package.
            if (egmsResource.getExternalId() != null && egmsResource.getStudy() == null) {
                String egmsId =  egmsResource.getExternalId();
                if (!egmsIds.contains(egmsId)) { egmsIds.add(egmsId); }
            }
        }
    }

    private void createStudyPublishingPackages()
            throws Exception {
        // The count is zero-based and sent before the increment, so three studies report 0, 1 and
        // 2 of 3.
        int studyCount = 0;
        int totalCount = studyIds.size();
        for (String studyId : studyIds) {
            Object[] parameters = {studyCount, totalCount};
            String message = ServerTranslation.translate("exporting.study", parameters);
            MigrationUtils.checkIfUserCanceled(migrationStatus);
            migrationStatus.sendMigrationMessage(message, 1, totalCount, studyCount);
            logger.info("Exporting study with id: " + studyId);
            // Each package gets its catalogs and per-language content before being saved under a
            // name built from the study id, MigrationUtils.getRandomString and a type suffix.
            TelnebexPublishingPackage npp = new TelnebexPublishingPackage(studyId, "STUDY");
            addCatalogsToPublishingPackage(npp);
            addLanguagesToPublishingPackage(npp);
            String fileName = studyId + "_" + MigrationUtils.getRandomString() + "_Study.zip";
            savePublishingPackage(npp, fileName);
            studyCount++;
        }
    }

    /**
     * Same per-item pattern as studies, with type "CUBE" and a _Cube.zip suffix.
     */
    private void createCubePublishingPackages()
            throws Exception {
        int cubeCount = 0;
        int totalCount = cubeIds.size();
        for (String cubeId : cubeIds) {
            Object[] parameters = {cubeCount, totalCount};
            String message = ServerTranslation.translate("exporting.cube", parameters);
            MigrationUtils.checkIfUserCanceled(migrationStatus);
            migrationStatus.sendMigrationMessage(message, 1, totalCount, cubeCount);
            logger.info("Exporting cube with id: " + cubeId);
            TelnebexPublishingPackage npp =  new TelnebexPublishingPackage(cubeId, "CUBE");
            addCatalogsToPublishingPackage(npp);
            addLanguagesToPublishingPackage(npp);
            String fileName = cubeId + "_" + MigrationUtils.getRandomString() + "_Cube.zip";
            savePublishingPackage(npp, fileName);
            cubeCount++;
        }
    }

    /**
     * Same per-item pattern as studies, with type "EGMS" and an _Egms.zip suffix.
     */
    private void createEgmsPublishingPackages()
            throws Exception {
        int egmsCount = 0;
        int totalCount = egmsIds.size();
        for (String egmsId : egmsIds) {
            Object[] parameters = {egmsCount, totalCount};
            String message = ServerTranslation.translate("exporting.egms", parameters);
            MigrationUtils.checkIfUserCanceled(migrationStatus);
            migrationStatus.sendMigrationMessage(message, 1, totalCount, egmsCount);
            logger.info("Exporting egms with id: " + egmsId);
            TelnebexPublishingPackage npp = new TelnebexPublishingPackage(egmsId, "EGMS");
            addCatalogsToPublishingPackage(npp);
            addLanguagesToPublishingPackage(npp);
            String fileName = egmsId + "_" + MigrationUtils.getRandomString() + "_Egms.zip";
            savePublishingPackage(npp, fileName);
            egmsCount++;
        }
    }

    private void createScheduledPublishingPackages()
            throws Exception {
        // Scheduled package files are copied unchanged rather than rebuilt. listFiles returns null
        // when the directory is missing or unreadable, and then this step does nothing.
        File scheduleDir = new File(TelnebexConfig.getServerHome() + "/data/scheduledPackages/");
        File[] files = scheduleDir.listFiles();
        if (files == null) {
            return;
        }
        int totalCount = files.length;
        for (int i=0;i<files.length;i++) {
            Object[] parameters = {i, totalCount};
            String message = ServerTranslation.translate("exporting.scheduled", parameters);
            MigrationUtils.checkIfUserCanceled(migrationStatus);
            migrationStatus.sendMigrationMessage(message, 1, totalCount, i);
            logger.info("Exporting schedules object with filename: " + files[i].getName());
            File destinationFile = new File(nppDir, files[i].getName());
            FileOp.copyFile(files[i], destinationFile);
        }
    }

    @SuppressWarnings("unchecked")
    private void addCatalogsToPublishingPackage(TelnebexPublishingPackage npp)
            throws Exception {
        // Finds statements whose object is this package's id and whose subject is a catalog; each
        // subject id is a catalog that holds the item.
        Collection<StatementLocal> stmnts = ServerMainBean.getStatementHome().
            EJBQuery("SELECT OBJECT(s) FROM Statement s WHERE s.objectId='" +
                quoteLiteral(npp.getId()) + "' AND s.subjectType='fCatalog'");
        for (StatementLocal stmnt : stmnts ) {
            npp.addCatalog(stmnt.getSubjectId());
        }
    }

    private static String quoteLiteral(String value) {
        // Doubles single quotes for the EJB-QL string literal, so O'Neil becomes O''Neil. Null
        // passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private void addLanguagesToPublishingPackage(TelnebexPublishingPackage npp)
            throws Exception {
        // For a study or cube, the root study and its sub-studies each add one language with its
        // DDI and data files. For an EGMS resource, the root and its sub-resources each add their
        // deploy language. Null entries in either collection are skipped.
        if (npp.isStudy() || npp.isCube()) {
            StudyLocal study = null;
            study = ServerMainBean.getStudyHome().findByKey(npp.getId());
            Collection<StudyLocal> siblingStudies = new LinkedList<StudyLocal>();
            siblingStudies.add(study);
            siblingStudies.addAll(ServerMainBean.getSubStudies(study.getId()));
            for (StudyLocal subStudy : siblingStudies) {
                if (subStudy != null) {
                    MIMEObject ddi = subStudy.GetDDI();
                    Collection<DatafileLocal> dataFiles = subStudy.getFiles();
                    npp.addLanguage(subStudy.getLanguage(), ddi, dataFiles);
                }
            }
        } else if (npp.isEGMS()) {
            EGMSResourceLocal egms = ServerMainBean.getEGMSResourceHome().findByKey(npp.getId());
            Collection<EGMSResourceLocal> siblingResources = new LinkedList<EGMSResourceLocal>();
            siblingResources.add(egms);
            siblingResources.addAll(ServerMainBean.getSubResources(egms.getId()));
            for (EGMSResourceLocal subResource : siblingResources) {
                if (subResource != null) {
                    npp.addLanguage(subResource.getDeployLanguage(), subResource);
                }
            }
        }
    }

    private void createVersionFile()
            throws Exception {
        // The server version string is written as UTF-8 to version.txt in the package root.
        String versionFileText = Version.getVersion();
        File versionFile = new File(tempDir, "version.txt");
        FileUtils.writeAll(versionFile, versionFileText, "UTF-8");
    }

    private void savePublishingPackage(TelnebexPublishingPackage npp, String fileName)
            throws Exception {
        // savePackage must run before getPackageFile, which this method then moves into nppDir
        // under the given name.
        npp.savePackage();
        File destinationFile = new File(nppDir, fileName);
        FileOp.moveFile(npp.getPackageFile(), destinationFile);
    }

    private File saveMigrationPackage()
            throws Exception {
        String message = ServerTranslation.translate("saving.migration.package");
        MigrationUtils.checkIfUserCanceled(migrationStatus);
        migrationStatus.sendMigrationMessage(message);
        logger.info("Saving migration package");

        File outputFile = getMigrationFile();
        // Zips the whole root, including PublishingPackages and the bundle, into the install
        // directory's migration_packages folder.
        ZipUtil.zipDir(tempDir, outputFile);
        return outputFile;
    }

    public static String getMigrationFileName()
    {
        Date dateNow = new Date();
        // This local format has minute resolution and no colons, so two exports within the same
        // minute produce the same file name.
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy_MM_dd_HHmm");
        String dateStr = dateFormat.format(dateNow);
        return "MigrationPackage_" + dateStr + ".zip";
    }

    private File getMigrationFile() {
        File migrationCatalog = getMigrationCatalog();
        return new File(migrationCatalog, getMigrationFileName());
    }

    private File getMigrationCatalog() {
        // The folder is created on first use. mkdir creates only this last level.
        File catalog = new File(TelnebexConfig.getInstallDir(), "migration_packages");
        if (!catalog.exists()) {
            catalog.mkdir();
        }
        return catalog;
    }


}
