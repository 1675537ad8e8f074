/*
 * Reads one VariableEJB row, keyed by the id given to the constructor, through EntityBean's
 * getString and getInteger helpers. The creator comes from a StatementEJB query, and the study
 * from a new StudyHome lookup.
 */
package telnebex.ejbean.faster;

import java.util.List;

import telnebex.ejbean.EntityBean;

/**
 * A variable of a study (row of VariableEJB).
 */
public class VariableBean extends EntityBean implements VariableLocal {

    public VariableBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "VariableEJB";
    }

    public String getName() { return getString("name"); }

    public String getLabel() { return getString("label"); }

    public String getComment() { return getString("comment"); }

    public String getExpression() { return getString("expression"); }

    public Integer getPosition() { return getInteger("position"); }

    /** The subject of the variable's Dublin Core creator statement. */
    public String getCreator() {
        // Only statements about this variable count whose subject is a user and whose predicate is
        // the Dublin Core creator. When several match, the first row returned wins; when none
        // match, the result is null.
        List users = queryColumn("SELECT subjectId FROM StatementEJB WHERE objectType='fVariable' AND objectId=?"
            + " AND subjectType='aUser' AND predicateType='http://purl.org/dc/elements/1.1/creator'", new Object[] {id});
        return users.isEmpty() ? null : (String) users.get(0);
    }

    public StudyLocal getStudy() {
        String studyId = getString("studyID");
        // A row without a studyID gives null and skips the lookup.
        return studyId == null ? null : (StudyLocal) new StudyHome().findBean(studyId);
    }
}
