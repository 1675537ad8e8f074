package telnebex.ejbean.common;

import java.io.File;
import java.util.Collection;

import telnebex.api.MIMEObject;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.faster.CatalogHome;
import telnebex.ejbean.faster.StudyHome;
import telnebex.server.configuration.TelnebexProperties;

/**
 * The server (the one row of ServerEJB). Its catalogs are the catalogs that are no other
 * catalog's child; objects in no catalog are its orphans.
 */
public class ServerBean extends EntityBean implements ServerLocal {

    /** Ids of the catalogs that are another catalog's child. */
    private static final String CHILD_CATALOGS = "SELECT objectId FROM StatementEJB WHERE subjectType='fCatalog'"
        + " AND predicateType='children' AND objectType='fCatalog'";

    public ServerBean(String id) {
        super(id);
    }

    protected String getTable() {
        return "ServerEJB";
    }

    public Collection getCatalogs() {
        return new CatalogHome().beans(queryColumn("SELECT id FROM CatalogEJB WHERE id NOT IN (" + CHILD_CATALOGS
            + ") AND id<>? ORDER BY id", new Object[] {TelnebexProperties.HIDDENOBJECTSCATALOG}));
    }

    /**
     * The catalogs, studies or E-GMS resources (by the last part of the class id) that are in no
     * catalog; for catalogs, the root catalog (named after the server) and the hidden objects
     * catalog are not orphans.
     */
    public Collection GetOrphans(String classId) throws Exception {
        String name = classId.substring(classId.lastIndexOf('/') + 1);
        if (name.equals("Catalog")) {
            return new CatalogHome().beans(queryColumn("SELECT id FROM CatalogEJB WHERE id NOT IN (" + CHILD_CATALOGS
                + ") AND id<>? AND id<>? ORDER BY id",
                new Object[] {TelnebexProperties.getServer(), TelnebexProperties.HIDDENOBJECTSCATALOG}));
        }
        String type = name.equals("Study") ? "fStudy" : "cEGMSResource";
        String condition = "id NOT IN (SELECT objectId FROM StatementEJB WHERE subjectType='fCatalog'"
            + " AND predicateType='children' AND objectType=?) ORDER BY id";
        if (name.equals("Study")) {
            return new StudyHome().beans(queryColumn("SELECT id FROM StudyEJB WHERE subStudy=0 AND " + condition,
                new Object[] {type}));
        }
        return new EGMSResourceHome().beans(queryColumn("SELECT id FROM EGMSResourceEJB WHERE subResource=0 AND "
            + condition, new Object[] {type}));
    }

    public MIMEObject PublishFile(File file) throws Exception {
        throw new Exception("Publishing packages cannot be installed yet: " + file);
    }

    public void Import(File file) throws Exception {
        throw new Exception("RDF import is not available yet: " + file);
    }

    public void ImportBy(File file, Object options, String language) throws Exception {
        throw new Exception("RDF import is not available yet: " + file);
    }

    public void Notify(String email, NEOOMLocal object, boolean resend) throws Exception {
        throw new Exception("Publication notices are not available yet: " + object.getId());
    }
}
