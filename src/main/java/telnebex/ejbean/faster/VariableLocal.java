/*
 * Variable view that VariableBean implements: text fields, position, creating user and owning
 * study, read from its stored row.
 */
package telnebex.ejbean.faster;

import telnebex.ejbean.NEOOMLocal;

public interface VariableLocal extends NEOOMLocal {

    public String getName();

    public String getLabel();

    public String getComment();

    public String getExpression();

    /** The user who made this (derived) variable. */
    public String getCreator();

    public Integer getPosition();

    public StudyLocal getStudy();
}
