package telnebex.ejbean.common;

import java.io.File;
import java.util.Collection;

import telnebex.api.MIMEObject;
import telnebex.ejbean.NEOOMLocal;

public interface ServerLocal extends NEOOMLocal {

    /** The top-level catalogs of this server (CatalogLocal). */
    public Collection getCatalogs();

    /** The objects of a class that are in no catalog. */
    public Collection GetOrphans(String classId) throws Exception;

    /** Installs a publishing package; the result's content is "0" on success. */
    public MIMEObject PublishFile(File file) throws Exception;

    /** Imports the objects of an RDF file. */
    public void Import(File file) throws Exception;

    /** Imports the objects of an RDF file in a given language. */
    public void ImportBy(File file, Object options, String language) throws Exception;

    /** Mails a notice that an object was published. */
    public void Notify(String email, NEOOMLocal object, boolean resend) throws Exception;
}
