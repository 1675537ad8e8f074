package telnebex.ejbean.common;

import telnebex.ejbean.NEOOMLocal;

/**
 * A statement "subject predicate object" between two objects, e.g. a catalog and one of its
 * children.
 */
public interface StatementLocal extends NEOOMLocal {

    public String getSubjectId();

    public void setPredicateIndex(int index);
}
