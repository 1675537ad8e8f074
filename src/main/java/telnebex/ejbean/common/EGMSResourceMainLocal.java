package telnebex.ejbean.common;

import telnebex.ejbean.NEOOMLocal;

/**
 * The descriptive fields of an E-GMS resource; the search index stores each of these getters'
 * values as a field (AddResourceToIndex reads them by reflection).
 */
public interface EGMSResourceMainLocal extends NEOOMLocal {

    public String getExternalId();

    public String getLabel();
}
