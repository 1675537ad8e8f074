/*
 * Represents one StudyEJB row. Plain getters and setters read or write its columns, and the cube
 * count, data files and derived variables come from queries on related tables keyed by studyID.
 * AddDDI replaces the study's database content from a DDI file and writes the stored document, its
 * zip, its skeleton and its done mark; GetDDI later serves that stored document. MakeOrphan and
 * ModifySchedule edit the catalog links and schedule columns directly.
 */
package telnebex.ejbean.faster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.zip.GZIPOutputStream;

import telnebex.api.MIMEObject;
import telnebex.api.utils.FileUtils;
import telnebex.ejbean.EntityBean;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.admin.FileOp;
import telnebex.server.ddi.DDIParser;
import telnebex.server.ddi.DDISkeleton;
import telnebex.server.ddi.LoadControl;
import telnebex.server.ddi.adaptors.MysqlDBAdaptor;
import telnebex.server.repository.Update;

/**
 * A study (row of StudyEJB), loaded from its DDI document; the document itself is kept in the
 * data directory (TelnebexConfig.getDatasetDDI).
 */
public class StudyBean extends EntityBean implements StudyLocal {

    public StudyBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "StudyEJB";
    }

    public String getExternalId() { return getString("stdyID"); }

    public String getLabel() { return getString("title"); }

    public String getLanguage() { return getString("language"); }

    public void setLanguage(String language) { set("language", language); }

    public String getScheduleDate() { return getString("scheduleDate"); }

    public String getScheduleEmailText() { return getString("scheduleEmailText"); }

    public void setScheduleEmailText(String text) { set("scheduleEmailText", text); }

    public void setCreationDate(String date) { set("creationDate", date); }

    public boolean getSubStudy() { return getBoolean("subStudy"); }

    public Integer getNumCubes() {
        // COUNT(*) always returns one row, so get(0) is the number of the study's cubes, which is
        // zero when it has none.
        Number n = (Number) queryColumn("SELECT COUNT(*) FROM CubeEJB WHERE studyID=?", new Object[] {id}).get(0);
        return new Integer(n.intValue());
    }

    public Collection getFiles() {
        Collection files = new java.util.ArrayList();
        // Each data file id becomes a DatafileBean in id order; if there are no ids, the
        // collection is empty.
        java.util.List ids = queryColumn("SELECT id FROM DatafileEJB WHERE studyID=? ORDER BY id", new Object[] {id});
        for (int i = 0; i < ids.size(); i++) {
            files.add(new DatafileBean((String) ids.get(i)));
        }
        return files;
    }

    public MIMEObject GetDDI() throws Exception {
        return new MIMEObject("text/xml", FileUtils.readAll(TelnebexConfig.getDatasetDDI(id)));
    }

    /**
     * Deletes the study's rows (derived variables stay), loads the DDI file into the database and
     * keeps a copy of it as the study's DDI document, with the document zipped (.gzip), its skeleton
     * (.gz) and the .done mark, which tell the data directory publisher that it is published.
     */
    public void AddDDI(File ddi, String language, Object options) throws Exception {
        // The rows for this id are removed first, and the parse below then loads the DDI content
        // afresh.
        Update.newUpdate().DeleteStudyOnly(TelnebexProperties.getJdbcDataSource(),
            TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE), id);
        MysqlDBAdaptor adaptor = new MysqlDBAdaptor();
        InputStream in = new FileInputStream(ddi);
        // The stream and the adaptor's connection are closed even if parsing fails; the exception
        // then propagates and no document files are written.
        try {
            new DDIParser(new LoadControl(adaptor, true, false, true)).parseDDI(in);
        } finally {
            in.close();
            adaptor.closeConnection();
        }
        File document = TelnebexConfig.getDatasetDDI(id);
        // The stored copy is written as UTF-8 from the input's text; GetDDI and the zip below both
        // read this copy.
        FileUtils.writeAll(document, FileUtils.readAll(ddi), "UTF-8");
        // the zipped DDI, its skeleton (without categories) and the mark of a finished publication
        OutputStream zip = new GZIPOutputStream(new FileOutputStream(TelnebexConfig.getDatasetDDIZip(id)));
        // The zip is made from the stored document rather than from the input file, so both hold
        // the same text.
        zip.write(FileUtils.readAll(document).getBytes("UTF-8"));
        zip.close();
        new DDISkeleton().create(document);
        // Because the empty .done file is written last, it appears only after the document, zip
        // and skeleton are in place.
        FileUtils.writeAll(FileOp.setExtension(document, "done"), "");
        // A null language leaves the language column unchanged.
        if (language != null) {
            setLanguage(language);
        }
    }

    public void MakeOrphan() {
        // Deletes this study's link from every catalog that holds it, then clears CatalogCache so
        // that catalog listings drop the study.
        update("DELETE FROM StatementEJB WHERE subjectType='fCatalog' AND predicateType='children'"
            + " AND objectType='fStudy' AND objectId=?", new Object[] {id});
        CatalogCache.clear();
    }

    public void ModifySchedule(String scheduleDate, String scheduleCatalogID) {
        // Both values are stored exactly as given, without parsing; passing null sets the column
        // to null.
        update("UPDATE StudyEJB SET scheduleDate=?, scheduleCatalogID=? WHERE id=?",
            new Object[] {scheduleDate, scheduleCatalogID, id});
    }

    /**
     * Adds a derived variable (syntax "telnebex") with the next free id &lt;study&gt;_VD&lt;n&gt; and
     * records its creator as a Dublin Core creator statement.
     */
    public void ImportDerivedVariable(String name, String label, String comment, String expression,
            Integer position, String creatorId) throws Exception {
        java.util.List ids = queryColumn("SELECT id FROM VariableEJB WHERE studyID=? AND id LIKE ?",
            new Object[] {id, id + "\\_VD%"});
        // The search for a free number starts at the count plus one and steps past ids that are
        // taken: with S_VD1 and S_VD3 present, the count is 2, so n starts at 3, which is taken,
        // and S_VD4 is chosen.
        int n = ids.size() + 1;
        while (ids.contains(id + "_VD" + n)) {
            n++;
        }
        // The row id carries the study prefix, while the varID column holds only VD<n>.
        String varId = id + "_VD" + n;
        String date = TelnebexUtils.getCreationDate();
        update("INSERT INTO VariableEJB (id, studyID, varID, name, label, comment, expression, syntax, position,"
            + " isWeight, isKey, creationDate) VALUES (?,?,?,?,?,?,?,'telnebex',?,0,0,?)",
            new Object[] {varId, id, "VD" + n, name, label, comment, expression, position, date});
        // With no creator id, no statement is written; otherwise the statement's id is
        // <varId>_creator and its predicate index is 0.
        if (creatorId != null) {
            update("INSERT INTO StatementEJB (id, label, creationDate, subjectType, subjectId, objectType, objectId,"
                + " predicateType, predicateIndex) VALUES (?,?,?,'aUser',?,'fVariable',?,?,0)",
                new Object[] {varId + "_creator", "creator", date, creatorId, varId,
                    "http://purl.org/dc/elements/1.1/creator"});
        }
    }
}
