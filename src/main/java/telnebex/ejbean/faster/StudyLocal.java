package telnebex.ejbean.faster;

import java.io.File;
import java.util.Collection;

import telnebex.api.MIMEObject;
import telnebex.ejbean.NEOOMLocal;

public interface StudyLocal extends NEOOMLocal {

    public String getExternalId();

    public String getLabel();

    public String getLanguage();

    public void setLanguage(String language);

    public String getScheduleDate();

    public String getScheduleEmailText();

    public void setScheduleEmailText(String text);

    public void setCreationDate(String date);

    /** The number of cubes, from the study's CubeEJB rows. */
    public Integer getNumCubes();

    /** True for a language version of another study. */
    public boolean getSubStudy();

    /** The data files (DatafileLocal). */
    public Collection getFiles();

    /** The study's DDI document (text/xml). */
    public MIMEObject GetDDI() throws Exception;

    /** Replaces the study's metadata by that of a DDI file. */
    public void AddDDI(File ddi, String language, Object options) throws Exception;

    /** Takes the study out of every catalog. */
    public void MakeOrphan();

    public void ModifySchedule(String scheduleDate, String scheduleCatalogID);

    public void ImportDerivedVariable(String name, String label, String comment, String expression,
            Integer position, String creatorId) throws Exception;
}
