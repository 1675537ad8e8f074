package telnebex.ejbean.faster;

import java.util.Collection;

import telnebex.ejbean.NEOOMLocal;

public interface CatalogLocal extends NEOOMLocal {

    public String getLabel();

    public void setLabel(String label);

    /** The studies in this catalog (StudyLocal). */
    public Collection getDatasets();

    /** Puts a study, resource or catalog into this catalog. */
    public void AddChild(NEOOMLocal child);

    /** Takes a study, resource or catalog out of this catalog. */
    public void RemoveChild(NEOOMLocal child);

    /** Deletes this catalog and its links to its children. */
    public void Remove();
}
