package telnebex.ejbean.common;

import telnebex.api.MIMEObject;
import telnebex.ejbean.faster.StudyLocal;

public interface EGMSResourceLocal extends EGMSResourceMainLocal {

    public String getDeployLanguage();

    public String getScheduleDate();

    public String getScheduleEmailText();

    public void setScheduleEmailText(String text);

    public void setCreationDate(String date);

    /** True for a language version of another resource. */
    public boolean getSubResource();

    /** The study this resource belongs to, or null for a stand-alone resource. */
    public StudyLocal getStudy();

    /** Takes the resource out of every catalog. */
    public void MakeOrphan();

    public void ModifySchedule(String scheduleDate, String scheduleCatalogID);

    /** The resource as RDF/XML. */
    public MIMEObject toRDF() throws Exception;
}
