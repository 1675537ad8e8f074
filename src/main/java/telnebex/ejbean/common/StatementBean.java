/*
 * Reads and writes single columns of one StatementEJB row by its id: the subject id, and the
 * predicate index by which CatalogCache orders a catalog's children.
 */
package telnebex.ejbean.common;

import telnebex.ejbean.EntityBean;

/**
 * A statement (row of StatementEJB).
 */
public class StatementBean extends EntityBean implements StatementLocal {

    public StatementBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "StatementEJB";
    }

    public String getSubjectId() {
        return getString("subjectId");
    }

    public void setPredicateIndex(int index) {
        set("predicateIndex", new Integer(index));
    }
}
