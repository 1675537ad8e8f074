/*
 * Gives an E-GMS resource its fields by reading single columns of its EGMSResourceEJB row at each
 * call, and writes changes straight back. The study is the studyID column resolved through
 * StudyHome. MakeOrphan deletes the statements that list the resource as a catalog child, then
 * empties the catalog cache. toRDF reads the descriptive columns in one query and writes each
 * non-null one as an RDF/XML element.
 */
package telnebex.ejbean.common;

import telnebex.api.MIMEObject;
import telnebex.api.utils.StringUtils;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.faster.CatalogCache;
import telnebex.ejbean.faster.StudyHome;
import telnebex.ejbean.faster.StudyLocal;

/**
 * An E-GMS resource (row of EGMSResourceEJB): a document described by E-GMS metadata, either
 * stand-alone or belonging to a study.
 */
public class EGMSResourceBean extends EntityBean implements EGMSResourceLocal {

    public EGMSResourceBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "EGMSResourceEJB";
    }

    public String getExternalId() { return getString("externalId"); }

    public String getLabel() { return getString("label"); }

    /**
     * The deploy language is kept in the column named language.
     */
    public String getDeployLanguage() { return getString("language"); }

    public String getScheduleDate() { return getString("scheduleDate"); }

    public String getScheduleEmailText() { return getString("scheduleEmailText"); }

    public void setScheduleEmailText(String text) { set("scheduleEmailText", text); }

    public void setCreationDate(String date) { set("creationDate", date); }

    /**
     * Zero or a missing value reads as false, and any other number reads as true.
     */
    public boolean getSubResource() { return getBoolean("subResource"); }

    public StudyLocal getStudy() {
        String studyId = getString("studyID");
        // A studyID that names no row also gives null, because findBean returns null then.
        return studyId == null ? null : (StudyLocal) new StudyHome().findBean(studyId);
    }

    public void MakeOrphan() {
        // Only statements in which a catalog lists this resource as a child are removed;
        // statements with other predicates stay.
        update("DELETE FROM StatementEJB WHERE subjectType='fCatalog' AND predicateType='children'"
            + " AND objectType='cEGMSResource' AND objectId=?", new Object[] {id});
        // The catalog cache holds catalog contents, so it is emptied to stop it listing the
        // resource.
        CatalogCache.clear();
    }

    public void ModifySchedule(String scheduleDate, String scheduleCatalogID) {
        // Both schedule columns change in one statement, so a new date is never left paired with
        // the old catalog.
        update("UPDATE EGMSResourceEJB SET scheduleDate=?, scheduleCatalogID=? WHERE id=?",
            new Object[] {scheduleDate, scheduleCatalogID, id});
    }

    /**
     * The resource as RDF/XML (the form of the E-GMS files of publishing packages, read back by
     * ServerLocal.Import), with its URL relative to the server.
     */
    public MIMEObject toRDF() throws Exception {
        // get(0) throws when the row is gone, because the list is then empty.
        Object[] row = (Object[]) query("SELECT externalId, label, comment, notes, language, subResource, studyID,"
            + " creationDate FROM EGMSResourceEJB WHERE id=?", new Object[] {id}).get(0);
        // Element names match the selected columns position by position, so a change to either
        // list needs the same change in the other.
        String[] elements = {"n7:externalId", "n8:label", "n8:comment", "n8:notes", "n8:language", "n8:subResource",
            "n8:study", "n:creationDate"};
        StringBuffer rdf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r:RDF\n"
            + "xmlns:r=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
            + "xmlns:n=\"http://www.telnebex.org/rdf/\"\n"
            + "xmlns:p2=\"http://www.telnebex.org/rdf/common/\"\n"
            + "xmlns:n8=\"http://www.telnebex.org/rdf/common/EGMSResource#\"\n"
            + "xmlns:n7=\"http://www.telnebex.org/rdf/common/EGMSResource2#\"\n"
            + ">\n<p2:EGMSResource2 r:about=\"./obj/cEGMSResource/" + StringUtils.htmlEscape(id) + "\">\n");
        for (int i = 0; i < elements.length; i++) {
            if (row[i] == null) {
                continue;
            }
            if (elements[i].equals("n8:study")) {
                // The study becomes a reference to ./obj/fStudy/ followed by the id, rather than a
                // text element.
                rdf.append("<n8:study r:resource=\"./obj/fStudy/" + StringUtils.htmlEscape(row[i].toString()) + "\"/>\n");
            } else {
                // subResource is read again through getSubResource so the stored number prints as
                // a boolean; for example, 1 gives true.
                String value = elements[i].equals("n8:subResource") ? String.valueOf(getSubResource()) : row[i].toString();
                rdf.append("<" + elements[i] + ">" + StringUtils.htmlEscape(value) + "</" + elements[i] + ">\n");
            }
        }
        rdf.append("</p2:EGMSResource2>\n</r:RDF>\n");
        return new MIMEObject("text/xml", rdf.toString());
    }
}
