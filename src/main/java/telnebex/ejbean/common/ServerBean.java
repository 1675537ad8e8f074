package telnebex.ejbean.common;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import telnebex.api.MIMEObject;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.StringUtils;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.ejbean.faster.CatalogHome;
import telnebex.ejbean.faster.StudyBean;
import telnebex.ejbean.faster.StudyHome;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.SendMailTool;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.util.LanguageFileSet;
import telnebex.util.TelnebexPublishingPackage;

/**
 * The server (the one row of ServerEJB). Its catalogs are the catalogs that are no other
 * catalog's child; objects in no catalog are its orphans.
 */
public class ServerBean extends EntityBean implements ServerLocal {

    /** Ids of the catalogs that are another catalog's child. */
    private static final String CHILD_CATALOGS = "SELECT objectId FROM StatementEJB WHERE subjectType='fCatalog'"
        + " AND predicateType='children' AND objectType='fCatalog'";

    public ServerBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "ServerEJB";
    }

    public Collection getCatalogs() {
        return new CatalogHome().beans(queryColumn("SELECT id FROM CatalogEJB WHERE id NOT IN (" + CHILD_CATALOGS
            + ") AND id<>? ORDER BY id", new Object[] {TelnebexProperties.HIDDENOBJECTSCATALOG}));
    }

    /**
     * The catalogs, studies or E-GMS resources (by the last part of the class id) that are in no
     * catalog; for catalogs, the root catalog (named after the server) and the hidden objects
     * catalog are not orphans.
     */
    public Collection GetOrphans(String classId) throws Exception {
        String name = classId.substring(classId.lastIndexOf('/') + 1);
        if (name.equals("Catalog")) {
            return new CatalogHome().beans(queryColumn("SELECT id FROM CatalogEJB WHERE id NOT IN (" + CHILD_CATALOGS
                + ") AND id<>? AND id<>? ORDER BY id",
                new Object[] {TelnebexProperties.getServer(), TelnebexProperties.HIDDENOBJECTSCATALOG}));
        }
        String type = name.equals("Study") ? "fStudy" : "cEGMSResource";
        String condition = "id NOT IN (SELECT objectId FROM StatementEJB WHERE subjectType='fCatalog'"
            + " AND predicateType='children' AND objectType=?) ORDER BY id";
        if (name.equals("Study")) {
            return new StudyHome().beans(queryColumn("SELECT id FROM StudyEJB WHERE subStudy=0 AND " + condition,
                new Object[] {type}));
        }
        return new EGMSResourceHome().beans(queryColumn("SELECT id FROM EGMSResourceEJB WHERE subResource=0 AND "
            + condition, new Object[] {type}));
    }

    /**
     * Installs a publishing package (Manifest.xml, DDI or E-GMS RDF per language, data and cube
     * files, an E-GMS document): the default language becomes the study or resource with the
     * package's id, each translation its language version &lt;id&gt;_&lt;language&gt;. A package
     * with a schedule date is put in the schedule directory for the schedule publisher; otherwise it
     * is published at once into its catalogs. The content of the result is "0".
     */
    public MIMEObject PublishFile(File file) throws Exception {
        TelnebexPublishingPackage npp = new TelnebexPublishingPackage(file);
        if (!npp.parseOK || npp.getLanguages().isEmpty()) {
            throw new Exception("Not a publishing package: " + file);
        }
        String id = npp.getId();
        String defaultLanguage = npp.getDefaultLanguageCode();
        String notice = npp.getNotifications().get(defaultLanguage);
        Date date = npp.getScheduleDate();
        String catalogs = null;
        for (Iterator i = npp.getCatalogs().iterator(); i.hasNext();) {
            catalogs = (catalogs == null ? "" : catalogs + ";") + i.next();
        }
        for (Iterator i = npp.getLanguages().values().iterator(); i.hasNext();) {
            LanguageFileSet lfs = (LanguageFileSet) i.next();
            String language = lfs.getLanguageCode();
            boolean translation = !language.equals(defaultLanguage);
            String languageId = translation ? FileOp.getLanguageId(id, language) : id;
            String table = npp.hasEGMS() ? "EGMSResourceEJB" : "StudyEJB";
            if (npp.hasEGMS()) {
                File rdf = npp.getFileFromZip(lfs.getEGMSResourceFileName());
                File doc = npp.getFileFromZip(lfs.getEGMSDocFileName());
                if (date != null) {
                    TelnebexAdmin.saveScheduleFile(languageId, rdf, "rdf");
                    saveDocument(doc, new File(TelnebexConfig.getDataScheduleResourceDir(), languageId));
                } else {
                    ImportBy(rdf, null, language);
                    saveDocument(doc, new File(TelnebexConfig.getDataResourceDir(), languageId));
                }
            } else {
                File ddi = npp.getFileFromZip(lfs.getDDIFileName());
                if (translation) {
                    File named = new File(ddi.getParentFile(), languageId + ".xml");
                    FileUtils.writeAll(named, FileOp.xmlFileToString(ddi, language), "UTF-8");
                    ddi = named;
                }
                if (date != null) {
                    TelnebexAdmin.saveScheduleFile(languageId, ddi, "xml");
                } else {
                    new StudyBean(languageId).AddDDI(ddi, language, null);
                }
                saveDataFiles(languageId, lfs.getDataFileNames(), TelnebexConfig.NSDstatSuffix, date != null);
                saveDataFiles(languageId, lfs.getCubeFileNames(), TelnebexConfig.NSDcubeSuffix, date != null);
            }
            if (date != null) {
                if (queryColumn("SELECT id FROM " + table + " WHERE id=?", new Object[] {languageId}).isEmpty()) {
                    update("INSERT INTO " + table + " (id) VALUES (?)", new Object[] {languageId});
                }
                update("UPDATE " + table + " SET scheduleDate=?, scheduleCatalogID=?, scheduleEmailText=?, language=?,"
                    + (npp.hasEGMS() ? "subResource" : "subStudy") + "=? WHERE id=?",
                    new Object[] {new Timestamp(NEOOMMainBean.localToGmt(date).getTime()), catalogs,
                        npp.getNotifications().get(language), language, new Integer(translation ? 1 : 0), languageId});
            } else if (translation) {
                update("UPDATE " + table + " SET " + (npp.hasEGMS() ? "subResource" : "subStudy") + "=1 WHERE id=?",
                    new Object[] {languageId});
            }
        }
        if (date != null) {
            // a study's package is kept for a migration until its deployer removes it
            File scheduled = new File(TelnebexConfig.getServerHome() + "/data/scheduledPackages/" + id + ".zip");
            scheduled.getParentFile().mkdirs();
            if (!npp.hasEGMS())
                FileUtils.copy(file, scheduled);
        } else {
            NEOOMLocal bean = npp.hasEGMS() ? (NEOOMLocal) new EGMSResourceBean(id) : new StudyBean(id);
            for (Iterator i = npp.getCatalogs().iterator(); i.hasNext();) {
                new CatalogHome().findByPrimaryKey((String) i.next()).AddChild(bean);
            }
            if (notice != null && notice.trim().length() > 0) {
                Notify(notice, bean, false);
            }
        }
        return ServerMainBean.MIMEifyString("0");
    }

    /** Moves the data or cube files (id of the file in the DDI to file) to the data or schedule directory. */
    private void saveDataFiles(String id, Hashtable files, String suffix, boolean schedule) throws Exception {
        for (Iterator i = files.keySet().iterator(); i.hasNext();) {
            String fileId = (String) i.next();
            File source = new File((String) files.get(fileId));
            if (schedule) {
                TelnebexAdmin.saveScheduleFile(id, fileId, source, suffix);
            } else {
                TelnebexAdmin.saveFile(id, fileId, source, suffix);
            }
        }
    }

    /** Moves the document of an E-GMS resource into its resource directory. */
    private void saveDocument(File doc, File dir) throws Exception {
        if (doc != null) {
            dir.mkdirs();
            FileUtils.move(doc, new File(dir, doc.getName()));
        }
    }

    /** Imports the users, catalogs and E-GMS resources of an RDF file. */
    public void Import(File file) throws Exception {
        ImportBy(file, null, null);
    }

    /**
     * Imports the users, catalogs and E-GMS resources of an RDF file; a language given becomes the
     * language of the E-GMS resources. No options are known.
     */
    public void ImportBy(File file, Object options, String language) throws Exception {
        new RDFImport().importFile(file, language);
    }

    /**
     * Mails the publication notice of a study or resource to the notice address (mail.to); nothing
     * is sent when it or the mail server (mail.host) is not set. The meaning of resend is not known
     * from the callers; it is not used.
     */
    public void Notify(String email, NEOOMLocal object, boolean resend) throws Exception {
        String to = TelnebexProperties.getProperty(TelnebexProperties.MAIL_TO);
        String host = TelnebexProperties.getProperty(TelnebexProperties.MAIL_HOST);
        if (StringUtils.isWhitespace(to) || StringUtils.isWhitespace(host)) {
            return;
        }
        String label = object instanceof StudyLocal ? ((StudyLocal) object).getLabel()
            : object instanceof EGMSResourceLocal ? ((EGMSResourceLocal) object).getLabel() : null;
        String signature = TelnebexConfig.getNotificationSignature();
        new SendMailTool(label != null ? label : object.getId(),
            signature != null ? email + "\n\n" + signature : email, to, host);
    }
}
