/*
 * Holds the string fields parsed from one RDF statement; hasAllFields is true only when none of
 * the seven is null.
 */
package telnebex.server;

public class StatementValues {

    public String creationDate;
    public String id;
    public String objectId;
    public String objectType;
    public String predicateType;
    public String subjectId;
    public String subjectType;

    public boolean hasAllFields() {
        return creationDate != null && id != null && objectId != null && objectType != null && predicateType != null && subjectId != null
                && subjectType != null;
    }

}
