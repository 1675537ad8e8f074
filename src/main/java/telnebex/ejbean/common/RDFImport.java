package telnebex.ejbean.common;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import telnebex.api.utils.FileUtils;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.faster.CatalogBean;
import telnebex.ejbean.faster.CatalogCache;
import telnebex.ejbean.faster.CatalogHome;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.StudyBean;
import telnebex.rdf.RDFBag;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.rdf.URLRef;

/**
 * Reads an RDF/XML file of server objects (user.rdf, hidden.rdf, structure.rdf, an E-GMS resource)
 * and writes each object into its row. The kind of an object is the home named in its URL
 * (.../obj/aUser/&lt;id&gt;, fCatalog, cEGMSResource); properties are matched by their local name
 * (label, password, children, ...). Other objects (the server, studies) are written only as the
 * children of a catalog.
 */
public class RDFImport extends RDFDB {

    private List resources = new ArrayList();

    public RDFImport() throws Exception {
        addDefaultMapping(Resource.class.getName());
    }

    /** Imports the file; a language given becomes the language of the E-GMS resources in it. */
    public void importFile(File file, String language) throws Exception {
        load(FileUtils.textFileToString(file.getPath(), "UTF-8"), file.toURI().toURL());
        for (Iterator i = resources.iterator(); i.hasNext();) {
            ((Resource) i.next()).store(language);
        }
        CatalogCache.clear();
    }

    /** The home ("aUser") and the id of an object URL .../obj/&lt;home&gt;/&lt;id&gt;, or null. */
    static String[] kindAndId(String url) {
        int pos = url.indexOf("/obj/");
        int end = url.indexOf('/', pos + 5);
        if (pos < 0 || end < 0) {
            return null;
        }
        return new String[] {url.substring(pos + 5, end), url.substring(end + 1)};
    }

    /** An object of the file; the fields take the properties of the same local name. */
    public static class Resource extends RDFObject {

        String _label, _comment, _creationDate, _password, _externalId, _notes, _language, _subResource;

        URLRef _children, _roles, _purposes, _agreements, _projects, _study;

        public Resource(RDFDB db, URL id) throws Exception {
            super(db, id);
        }

        public void initialised() {
            List resources = ((RDFImport) getDB()).resources;
            if (!resources.contains(this)) {
                resources.add(this);
            }
        }

        void store(String language) throws Exception {
            String[] kind = kindAndId(getID().toString());
            if (kind == null) {
                return;
            }
            String id = kind[1];
            if (kind[0].equals("aUser")) {
                write("UserEJB", id, new String[] {"label", "comment", "password", "creationDate"},
                    new Object[] {_label, _comment, _password, _creationDate});
                link("userRole", "ID", "roleID", id, _roles);
                link("userPurposes", "userID", "purposeID", id, _purposes);
                link("userAgreement", "userID", "agreementID", id, _agreements);
                link("userProject", "userID", "projectID", id, _projects);
            } else if (kind[0].equals("cEGMSResource")) {
                String study = _study == null ? null : kindAndId(_study.toString())[1];
                Integer sub = _subResource == null ? null
                    : new Integer("true".equals(_subResource) || "1".equals(_subResource) ? 1 : 0);
                write("EGMSResourceEJB", id, new String[] {"externalId", "label", "comment", "notes", "creationDate",
                    "language", "subResource", "studyID"}, new Object[] {_externalId, _label, _comment, _notes,
                    _creationDate, language != null ? language : _language, sub, study});
            } else if (kind[0].equals("fCatalog")) {
                CatalogHome home = new CatalogHome();
                CatalogLocal catalog = (CatalogLocal) home.findBean(id);
                if (catalog == null) {
                    catalog = home.create(id);
                }
                write("CatalogEJB", id, new String[] {"label", "comment", "creationDate"},
                    new Object[] {_label, _comment, _creationDate});
                List children = members(_children);
                for (int i = 0; i < children.size(); i++) {
                    String[] child = kindAndId((String) children.get(i));
                    NEOOMLocal bean = child[0].equals("fStudy") ? (NEOOMLocal) new StudyBean(child[1])
                        : child[0].equals("cEGMSResource") ? (NEOOMLocal) new EGMSResourceBean(child[1])
                        : new CatalogBean(child[1]);
                    catalog.AddChild(bean);
                }
            }
        }

        /** Makes the row if there is none and sets the columns whose value is given. */
        private void write(String table, String id, String[] columns, Object[] values) {
            if (EntityBean.queryColumn("SELECT id FROM " + table + " WHERE id=?", new Object[] {id}).isEmpty()) {
                EntityBean.update("INSERT INTO " + table + " (id) VALUES (?)", new Object[] {id});
            }
            for (int i = 0; i < columns.length; i++) {
                if (values[i] != null) {
                    EntityBean.update("UPDATE " + table + " SET " + columns[i] + "=? WHERE id=?",
                        new Object[] {values[i], id});
                }
            }
        }

        /** Replaces the rows of a link table (user to roles, ...) by the members of the bag. */
        private void link(String table, String column, String otherColumn, String id, URLRef bag) throws Exception {
            if (bag == null) {
                return;
            }
            EntityBean.update("DELETE FROM " + table + " WHERE " + column + "=?", new Object[] {id});
            List members = members(bag);
            for (int i = 0; i < members.size(); i++) {
                String other = (String) members.get(i);
                EntityBean.update("INSERT INTO " + table + " (" + column + ", " + otherColumn + ") VALUES (?,?)",
                    new Object[] {id, other.substring(other.lastIndexOf('/') + 1)});
            }
        }

        /** The URLs of the members of a bag. */
        private List members(URLRef ref) throws Exception {
            List urls = new ArrayList();
            RDFBag bag = ref == null ? null : (RDFBag) getDB().lookup(ref.getURL());
            for (int i = 0; bag != null && i < bag.getNSize(); i++) {
                urls.add(bag.getN(i).toString());
            }
            return urls;
        }
    }
}
