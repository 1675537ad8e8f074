/*
 * Turns requests on object URLs into MIMEObject answers for the entity layer. serialize and invoke
 * both strip the query with URLUtils.getObj, split the path after "/obj/" into a type and a
 * URL-decoded id, and pass the call through access. access asks the compiled security proxies and
 * turns a challenge or a refusal into refused's form or redirect. invoke resolves the method URL
 * in a schema that getSchema builds once per bean instance, answers Login and GetHome before any
 * access check, then tries the analysis methods, requires a logged-in user and hands over to
 * publishing before the server control methods. Answers are text/url for redirects and new
 * objects, text/xml for RDF, and text/plain or text/html otherwise.
 */
package telnebex.ejbean;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import telnebex.api.I18n;
import telnebex.api.MIMEObject;
import telnebex.api.MethodInvocation;
import telnebex.api.NetDB;
import telnebex.api.Parameters;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.URLUtils;
import telnebex.client.Init;
import telnebex.ejbean.acu.UserHome;
import telnebex.ejbean.acu.UserLocal;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.common.ServerLocal;
import telnebex.ejbean.common.ServerMainBean;
import telnebex.ejbean.faster.CatalogCache;
import telnebex.ejbean.faster.CatalogHome;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.StudyBean;
import telnebex.ejbean.faster.StudyHome;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.ejbean.faster.VariableLocal;
import telnebex.ejbean.security.AccessResult;
import telnebex.ejbean.security.EJBAction;
import telnebex.ejbean.security.EJBSession;
import telnebex.ejbean.security.NewTelnebexSecurityProxy;
import telnebex.rdf.NSMethod;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.rdf.URLRef;
import telnebex.server.MigrationExport;
import telnebex.server.MigrationImport;
import telnebex.server.MigrationUtils;
import telnebex.server.Server;
import telnebex.server.admin.FileOp;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.index.LuceneIndex;
import telnebex.server.index.operations.DeleteFromIndex;
import telnebex.server.repository.Update;
import telnebex.server.service.ServerStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The bridge session bean: serializes the objects of the entity layer as RDF/XML for their URLs
 * (&lt;server&gt;/obj/&lt;prefix&gt;&lt;Name&gt;/&lt;id&gt;) and runs the methods invoked on them. The
 * methods are found by their URL in the schema the clients read. A call that needs a login
 * answers the login form, a refused one the noaccess form (HTTP 401), or a redirect to
 * onAccessChallenged or onAccessRefused when the caller gave one.
 */
public class BridgeBean implements BridgeLocal {

    private static Log logger = LogFactory.getLog(BridgeBean.class);

    static final String NS = RDFDB.TELNEBEX;

    /**
     * invoke and publishing compare these with the full URL of the method they looked up; UPDATE,
     * for example, is NS followed by "Server/Update".
     */
    static final String LOGIN = NS + "Server/Login";
    static final String GETHOME = NS + "common/Server/GetHome";
    static final String SHUTDOWN = NS + "Server/Shutdown";
    static final String REBOOT = NS + "Server/Reboot";
    static final String UPDATE = NS + "Server/Update";
    static final String ADDSTUDY = NS + "faster/Study4Home/addStudy";
    static final String ADDDDI = NS + "faster/Study4/AddDDI";
    static final String DELETE = NS + "faster/Study/Delete";
    static final String DERIVE = NS + "faster/Study3/CreateDerivedVariable";
    static final String ADDCHILD = NS + "faster/Catalog/AddChild";
    static final String REMOVECHILD = NS + "faster/Catalog/RemoveChild";
    static final String REINDEX = NS + "Catalog/Reindex";
    static final String IMPORT = NS + "common/Server/Import";
    static final String EXPORT = NS + "common/Server/GetMigrationPackage";
    static final String MIGRATE = NS + "common/Server/ImportMigrationPackage";
    static final String ISEMPTY = NS + "common/Server/GetServerIsEmpty";
    static final String GETREPORT = NS + "common/Server/GetReport";

    /** The class part of an object URL and the RDF class of its objects. */
    static final String[][] TYPES = {
        {"cServer", NS + "common/Server"},
        {"cServerHome", NS + "common/ServerHome"},
        {"cEGMSResource", NS + "common/EGMSResource2"},
        {"fCatalog", NS + "faster/Catalog"},
        {"fStudy", NS + "faster/Study4"},
        {"fStudyHome", NS + "faster/Study4Home"},
        {"fVariable", NS + "faster/Variable"},
    };

    /** The prefix of the class part of an object URL for each namespace. */
    static final String[][] PREFIXES = {{"common/", "c"}, {"faster/", "f"}, {"acu/", "a"}};

    /** The schema: the classes and their methods. */
    private NetDB schema;

    /**
     * Returns null, not an error, when the type is not in TYPES or no bean has that id; otherwise
     * the RDF/XML of the object at objUrl, with any query dropped.
     */
    public MIMEObject serialize(String objUrl, Parameters params, String sessionId, String remoteUser,
            URL onAccessGranted, URL onAccessRefused, URL onAccessCancelled, URL onAccessChallenged)
            throws RemoteException {
        try {
            URL obj = URLUtils.getObj(new URL(objUrl));
            // Everything after "/obj/" is used: for .../obj/fStudy/S%201 the type is "fStudy" and
            // the id decodes to "S 1".
            String path = obj.getPath().substring(obj.getPath().indexOf("/obj/") + 5);
            String type = path.substring(0, path.indexOf('/'));
            String id = URLDecoder.decode(path.substring(path.indexOf('/') + 1), "UTF-8");
            String cls = null;
            // The TYPES keys are distinct, so at most one row sets cls.
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i][0].equals(type))
                    cls = TYPES[i][1];
            }
            Object bean = null;
            if (cls == null) {
                return null;
            } else if (!type.endsWith("Home")) {
                bean = NEOOMBean.getAnyBean(type, id, false);
                if (bean == null)
                    return null;
            }
            // Reading an object counts as calling toRDF with no arguments, so the policy for toRDF
            // governs the serialization of every type, homes included.
            MIMEObject refusal = access(id, bean, EGMSResourceLocal.class.getMethod("toRDF", new Class[0]), new Object[0],
                EJBAction.getSession(sessionId), "toRDF", objUrl, onAccessGranted, onAccessRefused, onAccessChallenged);
            if (refusal != null)
                return refusal;
            // A bean that renders itself answers with its own RDF; the branches below only build
            // RDF for beans that do not.
            if (bean instanceof EGMSResourceLocal) {
                return ((EGMSResourceLocal) bean).toRDF();
            }

            // Otherwise a store with this one subject is built: the rdf:type from TYPES plus
            // properties chosen by the bean's interface.
            RDFDB db = new RDFDB();
            RDFObject o = new RDFObject(db, obj);
            db.add(obj, RDFDB.RDF + "type", new URLRef(new URL(cls)));
            URL server = URLUtils.getServer(obj);
            if (bean instanceof ServerLocal) {
                // The label is read straight from the table; a null label falls back to the id.
                List label = EntityBean.queryColumn("SELECT label FROM ServerEJB WHERE id=?", new Object[] {id});
                addLiteral(db, obj, RDFDB.RDFS + "label", label.get(0) != null ? label.get(0) : id);
                List catalogs = new ArrayList();
                for (Iterator i = ((ServerLocal) bean).getCatalogs().iterator(); i.hasNext();)
                    catalogs.add(objectURL(server, "fCatalog", ((NEOOMLocal) i.next()).getId()));
                addBag(db, obj, cls + "#catalogs", catalogs);
                addLiteral(db, obj, cls + "#debug", TelnebexProperties.getProperty(TelnebexProperties.SERVER_DEBUG));
            } else if (type.equals("cServerHome")) {
                // The home links to the server this process runs as, not to an id taken from the
                // URL.
                db.add(obj, cls + "#server", new URLRef(objectURL(server, "cServer", NEOOMMainBean.getServer().getId())));
            } else if (bean instanceof CatalogLocal) {
                addLiteral(db, obj, RDFDB.RDFS + "label", ((CatalogLocal) bean).getLabel());
                // Children come in predicateIndex order so the bag keeps the catalog's order; each
                // row of objectType and objectId is then replaced in place by its object URL.
                List children = EntityBean.query("SELECT objectType, objectId FROM StatementEJB WHERE subjectType='fCatalog'"
                    + " AND subjectId=? AND predicateType='children' ORDER BY predicateIndex", new Object[] {id});
                for (int i = 0; i < children.size(); i++) {
                    Object[] row = (Object[]) children.get(i);
                    children.set(i, objectURL(server, (String) row[0], (String) row[1]));
                }
                addBag(db, obj, cls + "#children", children);
            } else if (bean instanceof StudyLocal) {
                StudyLocal study = (StudyLocal) bean;
                addLiteral(db, obj, RDFDB.RDFS + "label", study.getLabel());
                // The id goes under the Study class's property, not under cls, which is Study4.
                addLiteral(db, obj, NS + "faster/Study#id", id);
                addLiteral(db, obj, cls + "#externalId", study.getExternalId());
                addLiteral(db, obj, cls + "#language", study.getLanguage());
            } else if (bean instanceof VariableLocal) {
                addLiteral(db, obj, RDFDB.RDFS + "label", ((VariableLocal) bean).getLabel());
                addLiteral(db, obj, cls + "#shortId", id);
            }
            return new MIMEObject("text/xml", db.nToRDF(Collections.singletonList(o).iterator()));
        } catch (Exception e) {
            // Any failure while reading the URL, the bean or the policy is logged and rethrown as
            // a RemoteException naming the URL.
            logger.error(e, e);
            throw new RemoteException("serialize " + objUrl, e);
        }
    }

    public MIMEObject invoke(URL fullURL, String objUrl, String methodName, Parameters params, String sessionId,
            URL opID, String remoteUser, URL onAccessGranted, URL onAccessRefused, URL onAccessCancelled,
            URL onAccessChallenged) throws RemoteException {
        try {
            // The method is looked up by its URL in the schema; its ID, not methodName as passed,
            // is what the branches below compare.
            NSMethod method = (NSMethod) getSchema().lookup(methodName);
            if (method == null)
                throw new Exception("Unknown method " + methodName);
            String id = method.getID().toString();
            logger.debug("invoke " + id + " on " + objUrl);
            EJBSession session = EJBAction.getSession(sessionId);

            // Login runs before any access check: a missing session is created under the given id,
            // its IP is set from remoteUser, and a wrong name or password gives the noaccess form
            // or onAccessRefused.
            if (id.equals(LOGIN)) {
                if (session == null)
                    session = new EJBSession(sessionId);
                session.setIP(remoteUser);
                // Parameters are keyed by the method id followed by "#" and the parameter name,
                // such as LOGIN + "#userName".
                if (!session.login((String) params.get(id + "#userName"), (String) params.get(id + "#userPassword")))
                    return refused("noaccess", id, objUrl, onAccessRefused, null);
                EJBAction.setCurrentSession(session);
                EJBAction.clearCurrentSession();
                return granted(onAccessGranted);
            }
            // GetHome needs neither an access check nor a login. For classId NS + "faster/Study4"
            // the name is "Study4", the prefix "f" and the answer
            // <server>/obj/fStudy4Home/Study4Home; a class outside common/, faster/ and acu/ gets
            // no prefix.
            if (id.equals(GETHOME)) {
                String cls = (String) params.get(id + "#classId");
                String name = cls.substring(cls.lastIndexOf('/') + 1);
                String prefix = "";
                for (int i = 0; i < PREFIXES.length; i++) {
                    if (cls.startsWith(NS + PREFIXES[i][0]))
                        prefix = PREFIXES[i][1];
                }
                return new MIMEObject("text/url", objectURL(URLUtils.getServer(new URL(objUrl)), prefix + name + "Home",
                    name + "Home"));
            }

            // From here the target object is checked: its bean (null for a home) and the Java
            // method of the same short name in the API class go to the policy, with the parameter
            // values as arguments.
            String[] target = typeAndId(URLUtils.getObj(new URL(objUrl)));
            MIMEObject refusal = access(target[1], target[0].endsWith("Home") ? null : NEOOMBean.getAnyBean(target[0],
                target[1], false), apiMethod(target[0], method.getShortID()), params.values().toArray(), session, id,
                objUrl, onAccessGranted, onAccessRefused, onAccessChallenged);
            if (refusal != null)
                return refusal;
            // Analysis methods answer before the login check, so only the access policy stands
            // before them; a null answer means the method is not one of them.
            MIMEObject analysis = telnebex.server.analysis.DatasetMethods.invoke(method, params, objUrl);
            if (analysis != null)
                return analysis;
            // the server's own control methods need a logged-in user: the login form, or onAccessChallenged
            if (session == null || session.getUser() == null)
                return refused("login", id, objUrl, onAccessChallenged, onAccessGranted);
            // publishing gets the object URL without its query and the user name, and answers null
            // for the methods it does not handle.
            MIMEObject answer = publishing(id, URLUtils.getObj(new URL(objUrl)), params, session.getUser(), onAccessGranted);
            if (answer != null)
                return answer;
            if (id.equals(SHUTDOWN)) {
                TelnebexAdmin.shutdown();
            } else if (id.equals(REBOOT)) {
                TelnebexAdmin.reboot();
            } else if (id.equals(UPDATE)) {
                // mkdirs creates the update file's directory if needed and delete removes any
                // earlier update before the uploaded zip is moved into its place and the admin
                // update starts.
                File zip = new File((String) params.get(id + "#zip"));
                File update = TelnebexConfig.getUpdateFile();
                update.getParentFile().mkdirs();
                update.delete();
                FileUtils.move(zip, update);
                TelnebexAdmin.update();
            } else if (id.equals(GETREPORT)) {
                // One key=value line per status flag, then the content, such as
                // "fullyLoaded=true".
                return new MIMEObject("text/plain", "fullyLoaded=" + ServerStatus.isFullyLoaded() + "\npublishing="
                    + ServerStatus.isPublishing() + "\nunpublishing=" + ServerStatus.isUnpublishing() + "\nindexing="
                    + ServerStatus.isIndexing() + "\ncontent=" + ServerStatus.getContent());
            } else {
                throw new Exception("Method " + id + " is not available on " + objUrl);
            }
            // Shutdown, reboot and update end with the granted answer.
            return granted(onAccessGranted);
        } catch (Exception e) {
            logger.error(e, e);
            throw new RemoteException("invoke " + methodName + " on " + objUrl, e);
        }
    }

    /**
     * The publishing methods: studies from their DDI, derived variables, catalog children, imports
     * and migration. The answer is the URL of a new object, the text of a string result or the
     * granted answer; null for the other methods.
     */
    private MIMEObject publishing(String id, URL obj, Parameters params, String user, URL onAccessGranted)
            throws Exception {
        // target is the type and id of the object the method was invoked on, such as the study for
        // AddDDI or the catalog for AddChild.
        String[] target = typeAndId(obj);
        if (id.equals(ADDSTUDY) || id.equals(ADDDDI)) {
            String language = (String) params.get(id + "#language");
            File ddi = new File((String) params.get(id + "#ddi"));
            // Without a language the uploaded file is read as it is; with one, the temporary copy
            // written below is read instead.
            if (language != null) {
                // a language version carries the language after its id (<id>_<language>)
                File named = FileUtils.createTempFile("ddi", ".xml");
                FileUtils.writeAll(named, FileOp.xmlFileToString(ddi, language), "UTF-8");
                ddi = named;
            }
            String studyId;
            boolean known;
            try {
                studyId = FileOp.getID(ddi);
                // known is taken before AddDDI, so only a study new to the server is added to the
                // catalog below; AddDDI itself runs for new and existing studies alike.
                known = new StudyHome().findBean(studyId) != null;
                new StudyBean(studyId).AddDDI(ddi, language, params.get(id + "#options"));
            } finally {
                // Only the temporary copy is deleted, even when reading or adding fails; the
                // uploaded file is left in place.
                if (language != null)
                    ddi.delete();
            }
            if (id.equals(ADDDDI)) {
                // The added study is marked as a sub-study unless its id is that of the study the
                // method was invoked on.
                EntityBean.update("UPDATE StudyEJB SET subStudy=1 WHERE id=? AND id<>?", new Object[] {studyId, target[1]});
                return granted(onAccessGranted);
            }
            // a new study goes into the server's own catalog
            if (!known)
                new CatalogHome().findByPrimaryKey(TelnebexProperties.getServer()).AddChild(new StudyBean(studyId));
            return new MIMEObject("text/url", objectURL(URLUtils.getServer(obj), "fStudy", studyId));
        } else if (id.equals(DELETE)) {
            // with a single accepted language, the study's version in that language
            String studyId = target[1];
            // With fr as the only accepted locale and a sub-study under the fr language id, that
            // language version is deleted instead of the study at the URL; otherwise the URL's own
            // study goes.
            Locale[] locales = I18n.getAcceptedLocales();
            if (locales.length == 1 && !EntityBean.queryColumn("SELECT id FROM StudyEJB WHERE id=? AND subStudy=1",
                    new Object[] {FileOp.getLanguageId(studyId, locales[0].toString())}).isEmpty())
                studyId = FileOp.getLanguageId(studyId, locales[0].toString());
            // The study is removed through the database update, then the catalog cache is cleared
            // and its index entry queued for deletion; the answer is the granted one below.
            Update.newUpdate().DeleteStudy(TelnebexProperties.getJdbcDataSource(),
                TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE), studyId);
            CatalogCache.clear();
            LuceneIndex.getInstance().addToQueue(new DeleteFromIndex(studyId, false));
        } else if (id.equals(DERIVE)) {
            Object max = EntityBean.queryColumn("SELECT MAX(position) FROM VariableEJB WHERE studyID=?",
                new Object[] {target[1]}).get(0);
            // The new variable goes one past the study's highest position: a maximum of 12 gives
            // 13, and a study without variables gives null and position 1.
            Integer position = new Integer(max == null ? 1 : ((Number) max).intValue() + 1);
            ((StudyLocal) NEOOMBean.getBean("fStudy", target[1])).ImportDerivedVariable((String) params.get(id + "#name"),
                (String) params.get(id + "#label"), (String) params.get(id + "#comment"),
                (String) params.get(id + "#expression"), position, user);
            // The new variable's id is read back by study and position to build the URL of the
            // answer.
            Object variable = EntityBean.queryColumn("SELECT id FROM VariableEJB WHERE studyID=? AND position=?",
                new Object[] {target[1], position}).get(0);
            return new MIMEObject("text/url", objectURL(URLUtils.getServer(obj), "fVariable", (String) variable));
        } else if (id.equals(ADDCHILD) || id.equals(REMOVECHILD)) {
            // The child parameter is a full object URL whose type and id name the bean to add or
            // remove.
            String[] child = typeAndId(new URL(params.get(id + "#child").toString()));
            CatalogLocal catalog = (CatalogLocal) NEOOMBean.getBean("fCatalog", target[1]);
            if (id.equals(ADDCHILD))
                catalog.AddChild((NEOOMLocal) NEOOMBean.getBean(child[0], child[1]));
            else
                catalog.RemoveChild((NEOOMLocal) NEOOMBean.getBean(child[0], child[1]));
        } else if (id.equals(REINDEX)) {
            NEOOMMainBean.clearCache();
        } else if (id.equals(IMPORT)) {
            NEOOMMainBean.getServer().Import(new File((String) params.get(id + "#rdf")));
        } else if (id.equals(EXPORT)) {
            return new MigrationExport().getMigrationPackage((String) params.get(id + "#settings"));
        } else if (id.equals(MIGRATE)) {
            return ServerMainBean.MIMEifyString(new MigrationImport().importMigrationPackageOrBundle(
                new File((String) params.get(id + "#file"))));
        } else if (id.equals(ISEMPTY)) {
            return ServerMainBean.MIMEifyString(MigrationUtils.serverIsEmpty() ? "1" : "0");
        } else if (id.endsWith("Home/findAll")) {
            return findAll(obj, target[0].substring(0, target[0].length() - 4));
        } else {
            // Null lets invoke go on to the server control methods.
            return null;
        }
        // The branches that fall through to here (delete, child changes, reindex, import) answer
        // granted.
        return granted(onAccessGranted);
    }

    /** The elements of the objects findAll gives of a home: class, then the columns of the row. */
    static final String[][] ALL = {
        {"aUser", "p1:User", "label", "s:label", "comment", "s:comment", "creationDate", "n:creationDate"},
        {"cStatement", "p2:Statement", "creationDate", "n:creationDate", "CONCAT('/obj/',subjectType,'/',subjectId)",
            "n20:subject", "CONCAT('/obj/',objectType,'/',objectId)", "n20:object", "CONCAT(predicateType,'_',predicateIndex)",
            "n20:predicate"},
        {"fCatalog", "p4:Catalog", "label", "s:label", "comment", "s:comment", "creationDate", "n:creationDate"},
    };

    /**
     * All the objects of a home, complete (findAll with complete=yes), in the prefixes the
     * migration bundle reads: the bag of their URLs, then each object; a column giving /obj/... (the
     * subject and object of a statement) is the URL of that object.
     */
    static MIMEObject findAll(URL home, String type) throws Exception {
        // form is the ALL row whose first entry is the type.
        String[] form = null;
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i][0].equals(type))
                form = ALL[i];
        }
        // The columns are the even entries from index 2 on, after id: for fCatalog "id, label,
        // comment, creationDate".
        StringBuffer columns = new StringBuffer("id");
        for (int i = 2; i < form.length; i += 2)
            columns.append(", " + form[i]);
        // The table is the type without its one-letter prefix plus "EJB", so aUser reads UserEJB;
        // rows come in id order, which fixes the bag numbering.
        List rows = EntityBean.query("SELECT " + columns + " FROM " + type.substring(1) + "EJB ORDER BY id", new Object[0]);
        String server = URLUtils.getServer(home).toString();
        StringBuffer bag = new StringBuffer("<r:Bag r:about=\"" + home + "#findAll\">\n");
        StringBuffer objects = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            // The object URL is HTML-escaped because it goes into an attribute value.
            String url = StringUtils.htmlEscape(server + "/obj/" + type + "/" + row[0]);
            bag.append("<r:_" + (i + 1) + " r:resource=\"" + url + "\"/>\n");
            objects.append("<" + form[1] + " r:about=\"" + url + "\">\n");
            // Column j of the row takes element form[2j+1]: for aUser, j=1 (label) gives s:label
            // and j=3 (creationDate) gives n:creationDate; null columns are left out.
            for (int j = 1; j < row.length; j++) {
                String e = form[2 * j + 1];
                String v = row[j] == null ? null : StringUtils.htmlEscape(row[j].toString());
                // A value starting with "/obj/" becomes a resource on this server, so
                // /obj/fCatalog/X gives r:resource="<server>/obj/fCatalog/X"; any other value
                // becomes text content.
                if (v != null)
                    objects.append(v.startsWith("/obj/") ? "<" + e + " r:resource=\"" + server + v + "\"/>\n"
                        : "<" + e + ">" + v + "</" + e + ">\n");
            }
            objects.append("</" + form[1] + ">\n");
        }
        // The declared prefixes cover those the element names in ALL use: r, s, n, p1, p2, p4 and
        // n20.
        return new MIMEObject("text/xml", "<r:RDF xmlns:r=\"" + RDFDB.RDF + "\" xmlns:s=\"" + RDFDB.RDFS + "\" xmlns:n=\""
            + NS + "\" xmlns:p1=\"" + NS + "acu/\" xmlns:p2=\"" + NS + "common/\" xmlns:p4=\"" + NS + "faster/\" xmlns:n1=\""
            + NS + "acu/User#\" xmlns:n2=\"" + NS + "acu/User#\" xmlns:n3=\"" + NS + "acu/User#\" xmlns:n5=\"" + NS
            + "acu/User#\" xmlns:n20=\"" + NS + "common/Statement#\">\n" + bag + "</r:Bag>\n" + objects + "</r:RDF>\n");
    }

    /** The class part and the id of an object URL (&lt;server&gt;/obj/&lt;type&gt;/&lt;id&gt;). */
    static String[] typeAndId(URL obj) throws Exception {
        // The same split as in serialize: the part up to the next "/" is the type, and the rest,
        // URL-decoded, is the id.
        String path = obj.getPath().substring(obj.getPath().indexOf("/obj/") + 5);
        return new String[] {path.substring(0, path.indexOf('/')),
            URLDecoder.decode(path.substring(path.indexOf('/') + 1), "UTF-8")};
    }

    /**
     * Built on first use and then reused by this bean instance; synchronized so that concurrent
     * calls on one instance do not build it twice.
     */
    synchronized NetDB getSchema() throws Exception {
        if (schema == null) {
            schema = new NetDB();
            schema.loadBasics();
            Init.loadNSClasses(schema, true);
        }
        return schema;
    }

    static URL objectURL(URL server, String type, String id) throws Exception {
        return new URL(server + "/obj/" + type + "/" + id);
    }

    /**
     * A null value adds no statement, so a missing bean field leaves its property out.
     */
    static void addLiteral(RDFDB db, URL obj, String prop, Object value) {
        if (value != null)
            db.add(obj, prop, value.toString());
    }

    /** The property's value is a bag (obj#name) of the objects at the URLs. */
    static void addBag(RDFDB db, URL obj, String prop, List urls) throws Exception {
        // The bag is named after the part of the property after "#": cls + "#catalogs" gives
        // <obj>#catalogs.
        URL bag = new URL(obj + "#" + prop.substring(prop.indexOf('#') + 1));
        db.add(obj, prop, new URLRef(bag));
        db.add(bag, RDFDB.RDF + "type", new URLRef(new URL(RDFDB.RDF + "Bag")));
        // Members are rdf:_1, rdf:_2 and so on, in list order.
        for (int i = 0; i < urls.size(); i++) {
            db.add(bag, RDFDB.RDF + "_" + (i + 1), new URLRef((URL) urls.get(i)));
        }
    }

    /**
     * Without onAccessGranted, an empty text/plain answer stands for success.
     */
    static MIMEObject granted(URL onAccessGranted) {
        if (onAccessGranted != null)
            return new MIMEObject("text/url", onAccessGranted);
        return new MIMEObject("text/plain", "");
    }

    /**
     * The form (login or noaccess) with HTTP 401, or a redirect to the caller's URL for the case;
     * the login form goes on to the caller's onAccessGranted.
     */
    static MIMEObject refused(String form, String method, String objUrl, URL redirect, URL onAccessGranted)
            throws Exception {
        // A caller's redirect wins over the form, and no 401 is set for it.
        if (redirect != null)
            return new MIMEObject("text/url", redirect);
        String text = Server.getForm(form);
        // %USER_NAME; is always emptied, and %ACTION; posts back to the object URL without its
        // query.
        text = StringUtils.replace(text, "%USER_NAME;", "");
        text = StringUtils.replace(text, "%OP;", method);
        text = StringUtils.replace(text, "%ACTION;", URLUtils.getObj(new URL(objUrl)).toString());
        // Only the login form is passed onAccessGranted; it becomes a hidden field so that a
        // successful login goes on to it.
        text = StringUtils.replace(text, "%ON_ACCESS_GRANTED;",
            onAccessGranted == null ? "" : MethodInvocation.getFormLine("hidden", "onAccessGranted", onAccessGranted));
        MIMEObject result = new MIMEObject("text/html", text);
        result.setUnauthorizedCode();
        return result;
    }

    /**
     * The policy's decision on the call of m on the object with that id (its bean, or null for a
     * home), by the security proxies compiled for its class: null when the call is allowed or no
     * proxy was compiled, else the login form for a challenge, the noaccess form for a refusal.
     */
    static MIMEObject access(String id, Object bean, Method m, Object[] args, EJBSession session, String method,
            String objUrl, URL onAccessGranted, URL onAccessRefused, URL onAccessChallenged) throws Exception {
        // The policy sees the user entity of a logged-in session, or null for an anonymous call.
        UserLocal user = session == null || session.getUser() == null ? null
            : (UserLocal) new UserHome().findBean(session.getUser());
        // The universe starts as just this id; the call is allowed when the policy leaves the id
        // in it or returns no result.
        AccessResult result = NewTelnebexSecurityProxy.evaluate(bean == null ? null : bean.getClass(), m, args,
            new Vector(Collections.singletonList(id)), user, session);
        if (result == null || result.getUniverse().contains(id))
            return null;
        // An error from the policy is logged, and the result is then handled as a challenge or a
        // refusal like any other.
        if (result.getError() != null)
            logger.error(result.getError(), result.getError());
        if (result.getChallenge() != null)
            return refused("login", method, objUrl, onAccessChallenged, onAccessGranted);
        return refused("noaccess", method, objUrl, onAccessRefused, null);
    }

    /**
     * The Java form of a method invoked on an object of the type: the method of that name of the
     * API class made from the type's RDF class (e.g. telnebex.api.faster.Study4), or null.
     */
    static Method apiMethod(String type, String name) throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i][0].equals(type)) {
                // The RDF class path becomes the Java package: NS + "faster/Study4" gives
                // telnebex.api.faster.Study4. The first public method of that name in getMethods'
                // order is taken, whatever its parameters.
                Method[] methods = Class.forName("telnebex.api." + TYPES[i][1].substring(NS.length()).replace('/', '.'))
                    .getMethods();
                for (int j = 0; j < methods.length; j++) {
                    if (methods[j].getName().equals(name))
                        return methods[j];
                }
            }
        }
        // Unknown types and missing methods give null, which access hands on to the policy as the
        // method.
        return null;
    }
}
