package telnebex.ejbean.common;

import telnebex.api.MIMEObject;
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

    public String getDeployLanguage() { return getString("language"); }

    public String getScheduleDate() { return getString("scheduleDate"); }

    public String getScheduleEmailText() { return getString("scheduleEmailText"); }

    public void setScheduleEmailText(String text) { set("scheduleEmailText", text); }

    public void setCreationDate(String date) { set("creationDate", date); }

    public boolean getSubResource() { return getBoolean("subResource"); }

    public StudyLocal getStudy() {
        String studyId = getString("studyID");
        return studyId == null ? null : (StudyLocal) new StudyHome().findBean(studyId);
    }

    public void MakeOrphan() {
        update("DELETE FROM StatementEJB WHERE subjectType='fCatalog' AND predicateType='children'"
            + " AND objectType='cEGMSResource' AND objectId=?", new Object[] {id});
        CatalogCache.clear();
    }

    public void ModifySchedule(String scheduleDate, String scheduleCatalogID) {
        update("UPDATE EGMSResourceEJB SET scheduleDate=?, scheduleCatalogID=? WHERE id=?",
            new Object[] {scheduleDate, scheduleCatalogID, id});
    }

    public MIMEObject toRDF() throws Exception {
        throw new Exception("RDF serialization of E-GMS resources is not available yet");
    }
}
