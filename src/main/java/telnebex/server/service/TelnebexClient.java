package telnebex.server.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import telnebex.api.Dataset;
import telnebex.api.I18n;
import telnebex.api.Protocol;
import telnebex.api.common.EGMSResource2;
import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study3;
import telnebex.api.faster.Study4;
import telnebex.api.faster.Study4Home;
import telnebex.api.faster.Variable;
import telnebex.api.utils.Timer;
import telnebex.api.utils.XMLUtils;
import telnebex.client.Init;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.database.DatabaseUtils;
import telnebex.server.repository.Query;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility functions for accessing a Telnebex Server.
 */
public class TelnebexClient extends TelnebexConfig {

    static private Log logger = LogFactory.getLog(TelnebexClient.class);

    /**
     * Set once the first protocolInit has run Init.serviceInit. Later calls only create a new
     * Protocol.
     */
    static boolean ProtocolInit;

    /**
     * Publishes a study on a server
     *
     * @param objectID
     * @param file - Telnebex format of study from which a study is created
     * @param serverID
     */
    static public Study publishStudy(String objectID, File file, String serverID) throws Exception {

        Study4 study = null;
        Study4Home studyHome = null;

        try {
            Server server = TelnebexClient.getServer(serverID);
            logger.debug("Server="+server);
            studyHome = (Study4Home)server.GetHome(new URL(Study.CLASS_ID), null);
            logger.debug("StudyHome="+studyHome);
        } catch (Exception e) {
            logger.error(e,e);
            studyHome = null;
        }

        // If the server or its study home cannot be obtained, nothing is published and null is
        // returned.
        if (studyHome != null) {

            // The HTTP timeout is global to Protocol. It is raised to the transaction timeout for
            // the upload and put back to its earlier value afterwards.
            int origTimeout = Protocol.getHTTPTimeoutInSecs();
            Protocol.setHTTPTimeoutInSecs(TelnebexClient.getTransactionTimeout());
            try {

            // A non-null locale marks objectID as a language variant. Its DDI is then added to the
            // base study rather than creating a new study.
            String language = FileOp.getLocale(objectID);

             if (language != null) {
               String baseId = FileOp.getBaseId(objectID);
                try {
                    study = (Study4)(TelnebexClient.getDataset(baseId));
                    logger.debug("Adding to base study " + baseId + " multilingual study " + objectID);
                    if (study != null) {
                        study.AddDDI(file, language, null, null);
                    }
                }
                catch (Exception e) {
                    // Any failure here, including a base study that is not a Study4, leaves study
                    // null. The variant is then added as a new study below.
                    study = null;
                    logger.error("Base study " + baseId + " for multilingual study " + objectID + " was not found or could not be updated");
                }
            }

            if (study == null) {
                logger.debug("Adding base study "+objectID);
                study = studyHome.addStudy(file, language, null, null);
            }

            } finally {
                Protocol.setHTTPTimeoutInSecs(origTimeout);
            }
        }

        return study;
    }

    /**
     * delete a study
     */
    public static void deleteStudy(String serverID, String objectID) throws Exception {

        // store, temporarily, existing locales
        String currentLocale = I18n.getLocalesAsString(I18n.getAcceptedLocales());

        Study study = null;
        String language = FileOp.getLocale(objectID);
        // For a multilingual study, delete through the base study with only the study's locale accepted
        if (language != null) {
            String baseObjectID = FileOp.getBaseId(objectID);
            logger.debug("Base study="+baseObjectID + "; multilingual study="+objectID + "; locale=" + language);
            try {
                study = (Study)(TelnebexClient.getDataset(baseObjectID));
            }
            catch (Exception e) {
               logger.error("Base study "+baseObjectID+" for multilingual study "+objectID+" was not found");
            }
            // Narrowed even when the base study was not found. The fallback delete of objectID
            // below then also runs under this single locale.
            I18n.setAcceptedLocales(I18n.getLocalesFromString(language));
        }

        try {
        if (study == null) {
            study = (Study)(TelnebexClient.getDataset(objectID));
        }

        study.Delete().execute();
        } finally {
            I18n.setAcceptedLocales(I18n.getLocalesFromString(currentLocale));
        }
    }

    /**
     * This makes the Study visible in the site.
     *
     * @param serverID
     * @param study
     */
    static public void AddStudyToCatalog(String serverID, Study study) throws Exception {

        Catalog catalog = null;
        boolean useStandardCatalog = false;

        // add study to site
        if (!useStandardCatalog) {
            try { catalog = TelnebexClient.getDefaultCatalog(serverID); } catch (Exception e) { logger.error(e,e); }
            // Lookup errors are only logged. A missing default catalog is reported as a translated
            // message (code 107) carrying the study ID.
            if (catalog == null) {
                Object[] args = {study.getID()};
                throw new Exception(ServerTranslation.translate(107,args));
            }
            logger.debug("Adding Study "+study.getID()+" to Catalog "+catalog.getID());
            catalog.AddChild(study,null);
        }
    }

    /**
     * This will remove a study from the catalogue.
     *
     * @param serverID
     * @param study
     */
    static public void RemoveStudyFromCatalog(String serverID, Study study) throws Exception {

        Catalog catalog = null;

        try { catalog = TelnebexClient.getDefaultCatalog(serverID); } catch (Exception e) { logger.error(e,e); }
        // As in AddStudyToCatalog, but with message code 108.
        if (catalog == null) {
            Object[] args = {study.getID()};
            throw new Exception(ServerTranslation.translate(108,args));
        }
        logger.debug("Removing Study "+study.getID()+" from Catalog "+catalog.getID());
        catalog.RemoveChild(study,null);
    }

    /**
     * This will publish a derived variable.
     *
     * @param study
     * @param data
     * @param id
     * @param serverID
     */
    static public void PublishVariable(Study3 study, File data, String id, String serverID) throws Exception {

        String dvFile= FileOp.fileToString(data, XMLUtils.defaultEncoding);
        BufferedReader buff = new BufferedReader(new StringReader(dvFile));

        // The file must hold, one per line: name, label, comment, expression and creator. Missing
        // lines come back as null.
        String fName = buff.readLine();
        String fLabel = buff.readLine();
        String fComment = buff.readLine();
        String fExpression = buff.readLine();
        String dcCreator = buff.readLine();
        logger.debug("Creating Derived Variable: "+data+"["+fName+","+fLabel+","+fComment+","+fExpression+"]");

        Variable var = study.CreateDerivedVariable(fName, fLabel, fComment, fExpression, null);
        String shortVarID = var.getShortId();
        // The file is removed only when the short ID the server assigned differs from the id
        // passed in.
        if (!id.equals(shortVarID) && data.exists()) {
            data.delete();
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        String query = null;

        // The creator is rewritten directly in the statement table, matched on the Dublin Core
        // creator predicate for this variable. Failures are logged and not rethrown, so the
        // variable stays created either way.
        try {
            // update dc:creator
            conn = DatabaseUtils.getSrcConnection();
            query =
                    "UPDATE StatementEJB SET StatementEJB.subjectId = ? "+
                    "WHERE StatementEJB.objectType = 'fVariable' AND StatementEJB.objectId = ? "+
                    "AND StatementEJB.subjectType = 'aUser' AND StatementEJB.predicateType = '"+"http://purl.org/dc/elements/1.1/creator"+"'";
            stmt = conn.prepareStatement(query);
            stmt.setString(1, dcCreator);
            stmt.setString(2, shortVarID);
            logger.debug("Updating Variable Creator: "+query);
            stmt.executeUpdate();

        } catch (Exception e1) {
            logger.error(e1,e1);
        } finally {
            DatabaseUtils.closeStatement(stmt);
            DatabaseUtils.closeConnection(conn);
        }
    }

    /**
     * This will trigger a reindexing of a catalogue
     *
     * @param catalog
     */
    static public void ReindexCatalog(telnebex.api.Catalog catalog) throws Exception {
        catalog.Reindex().execute();
    }

    /**
     * Return default catalog associated with given server.
     *
     * @param serverID
     * @return default catalog ID
     */
    static public String getDefaultCatalogID(String serverID) throws Exception {
        logger.debug("getDefaultCatalogID : Server id="+serverID);
        return getCatalogID(getDefaultCatalog(serverID));
    }

    /**
     * Return default catalog associated with given server.
     *
     * @param serverID
     * @return default catalog
     */
    static public Catalog getDefaultCatalog(String serverID) throws Exception {

        String id = null;
        Catalog catalog = null;
        Catalog rootCatalog = null;

        Iterator iter = TelnebexClient.getCatalogs(serverID).iterator();
        while (iter.hasNext()) {
            catalog = (Catalog)iter.next();
            id = TelnebexClient.getCatalogID(catalog);
            // The first catalog returned is kept as the fallback. A catalog whose trailing ID
            // equals serverID replaces it and ends the search. With no catalogs the result is
            // null.
            if (rootCatalog == null) {
                rootCatalog = catalog;
            }
            if (id.equals(serverID)) {
                rootCatalog = catalog;
                break;
            }
        }
        logger.debug("Default Catalog="+rootCatalog);
        return rootCatalog;
    }

    /**
     * Returns catalog ID without any context (the part after the last slash)
     *
     * @param catalog
     * @return catalog ID
     */
    static public String getCatalogID(telnebex.api.Catalog catalog) throws Exception {
        if (catalog == null) {
            return null;
        }
        String catalogID = catalog.getID().toString();
        // Keeps only the text after the last slash, so "a/b/Cat1" gives "Cat1". An ID with no
        // slash, or whose only slash is at index 0, throws instead.
        int index = catalogID.lastIndexOf("/");
        if (index > 0) {
            catalogID = catalogID.substring(index + 1);
        }
        else {
            Object[] args = {catalogID};
            throw new Exception(ServerTranslation.translate(110,args));
        }
        return catalogID;
    }

    /**
     * Imports a file to the specified server.
     *
     * @param serverID
     * @param file file to import
     */
    static public void Import(String serverID, File file) throws Exception {
        Server server = TelnebexClient.getServer(serverID);
        logger.debug("Server="+server);
        server.Import(file,null);
    }

    /**
     * Retrieve a list of data file IDs based on study
     * 
     * @param study
     * @return data file list
     */
    static public Hashtable GetDatafileIDs(Study study) throws Exception {
        // A null study yields an empty table instead of a query.
        if (study != null) {
            return GetDatafileIDs(study.getId());
        }
        return new Hashtable();
    }
    /**
     * Retrieve a list of data file IDs based on study ID
     *
     * @param studyID to get data files for
     * @return data file list
     */
    static public Hashtable GetDatafileIDs(String studyID) throws Exception {

        java.util.Hashtable datalist = new java.util.Hashtable();
        String sql = " WHERE Datafile.studyID == "+quoteLiteral(studyID);
        Query q = getQuery("GET Datafile.id,Datafile.name"+sql);
        Vector result = q.execute(TelnebexProperties.getJdbcDataSource());

        int iSize = result.size();
        // Each row is [id, name]. A repeated id keeps the last name seen.
        for (int i=0; i < iSize; i++) {
            Object[] o = (Object[])result.elementAt(i);
            String id = (String)o[0];
            String name = (String)o[1];
            datalist.put(id, name);
        }
        return datalist;
    }

    /**
     * Get a list of catalogs from given server.
     *
     * @return list of catalogs
     */
    static public Collection getCatalogs(String serverID) throws Exception {

        Collection catalogs = null;
        Server server = TelnebexClient.getServer(serverID);
        logger.debug("Server="+server);

        if (server != null) {
            int cnt = 0;
            int timeout = 60;
            // Makes up to 61 attempts (cnt 0 through 60) with a 3000 ms sleep after each failure,
            // so a server that never answers blocks for about 183 seconds. When every attempt
            // fails, cnt ends at 61 and the timeout message is logged. A null result is returned
            // rather than thrown.
            for (cnt=0; cnt <= timeout; cnt++) {
                try { catalogs = server.getCatalogs(); } catch (Exception e) { logger.error(e,e); }
                if (catalogs != null) {
                    break;
                }
                Thread.yield();
                Timer.sleep(3000);
            }
            if (cnt >= timeout) {
                logger.debug("Timed out fetching catalogs!");
            }
            logger.debug("Catalogs="+catalogs);
        }
        return catalogs;
    }

    /**
     * Get a list of datasets from server: the published studies, not those that wait in the
     * schedule directory for their first publication (scheduled, and never loaded from a DDI).
     *
     * @return list of datasets
     */
    static public List<String> getDatasets() throws Exception {

        List<String> datasets = null;

        Query query = getQuery("GET Study WHERE Study.scheduleDate IS NULL OR NOT Study.creationDate IS NULL");
        int cnt = 0;
        int timeout = 60;
        // Same retry scheme as getCatalogs: up to 61 attempts, 3 s apart. Exceptions from execute
        // are only logged, so callers get an empty list, never null.
        for (cnt=0; cnt <= timeout; cnt++) {
            try { datasets = query.execute(TelnebexProperties.getJdbcDataSource()); } catch (Exception e) { logger.error(e,e); }
            if (datasets != null) {
                break;
            }
            Thread.yield();
            Timer.sleep(3000);
        }
        if (cnt >= timeout) {
            logger.debug("Timed out fetching datasets!");
        }
        if (datasets == null) {
            datasets = new java.util.ArrayList<String>(0);
        }
        return datasets;
    }
    /**
     * Get a list of cubes from server.
     *
     * @return list of cubes
     */
    static public List<String> getCubes() throws Exception {

        List<String> cubes = null;

        Query query = getQuery("GET Cube");
        int cnt = 0;
        int timeout = 60;
        // Up to 61 attempts, 3 s apart. An empty list is returned if none succeeds.
        for (cnt=0; cnt <= timeout; cnt++) {
            try { cubes = query.execute(TelnebexProperties.getJdbcDataSource()); } catch (Exception e) { logger.error(e,e); }
            if (cubes != null) {
                break;
            }
            Thread.yield();
            Timer.sleep(3000);
        }
        if (cnt >= timeout) {
            logger.debug("Timed out fetching datasets!");
        }
        if (cubes == null) {
            cubes = new java.util.ArrayList<String>(0);
        }
        return cubes;
    }
    /**
     * Get a list of EGMS resources from server.
     *
     * @return list of EGMS resources
     */
    static public List<String> getEGMSResources() {

        List<String> resources = null;
        int cnt = 0;
        int timeout = 0;

        try {
            Query query = getQuery("GET EGMSResource");
            // timeout is set here and not at its declaration. If getQuery throws, timeout stays 0
            // and the check after the loop logs the timeout message.
            for (cnt=0, timeout = 60; cnt <= timeout; cnt++) {
                try { resources = query.execute(TelnebexProperties.getJdbcDataSource()); } catch (Exception e) { logger.error(e,e); }
                if (resources != null) {
                    break;
                }
                Thread.yield();
                Timer.sleep(3000);
            }
        } catch (Exception e) {
            logger.error(e,e);
        }

        if (cnt >= timeout) {
            logger.debug("Timed out fetching datasets!");
        }
        if (resources == null) {
            resources = new java.util.ArrayList<String>(0);
        }
        return resources;
    }

    /**
     * Retrieve a list of derived variables for a given study ID.
     *
     * @param studyid
     * @return list of Derived Variables
     */
    static public List<String> getDerivedVariables(String studyid) throws Exception {

        List<String> variables = null;

        Query query = getQuery("GET Variable WHERE Variable.studyId == "+quoteLiteral(studyid)+" "
                                +"AND NOT Variable.expression IS NULL AND Variable.syntax == 'telnebex' "
                                +"ORDER BY ASCENDING Variable.position");
        int cnt = 0;
        int timeout = 60;
        // Up to 61 attempts, 3 s apart. The query selects only variables with a non-null
        // expression in telnebex syntax, in ascending position order.
        for (cnt=0; cnt <= timeout; cnt++) {
            try { variables = query.execute(TelnebexProperties.getJdbcDataSource()); } catch (Exception e) { logger.error(e,e); }
            if (variables != null) {
                break;
            }
            Thread.yield();
            Timer.sleep(3000);
        }
        if (cnt >= timeout) {
            logger.debug("Timed out fetching variables!");
        }
        if (variables == null) {
            variables = new java.util.ArrayList<String>(0);
        }
        return variables;
    }

    /**
     * Returns the given value as a quoted string literal for a repository query.
     *
     * @param value
     * @return quoted literal
     */
    private static String quoteLiteral(String value) {
        // Single quotes are rejected because the value is placed between single quotes in the
        // query text. A null value becomes the literal text 'null'.
        if (value != null && value.indexOf('\'') >= 0) {
            throw new IllegalArgumentException("Invalid identifier: " + value);
        }
        return "'" + value + "'";
    }

    /**
     * Retrieve the local server instance.
     *
     * @return Server
     */
    static public Server getServerInstance() throws Exception {
        return (Server)TelnebexClient.getObject(TelnebexClient.getServer(),"cServer");
    }

    /**
     * Retrieve server instance given its ID.
     *
     * @param serverID
     * @return Server
     */
    static public Server getServer(String serverID) throws Exception {
        return (Server)TelnebexClient.getObject(serverID,"cServer");
    }

    /**
     * Retrieve catalog instance given its ID.
     * 
     * @param catalogID
     * @return Catalog
     */
    static public telnebex.api.Catalog getCatalog(String catalogID) throws Exception {
        return (telnebex.api.Catalog)TelnebexClient.getObject(catalogID,"fCatalog");
    }

    /**
     * Retrieve study instance given its ID.
     *
     * @param studyID
     * @return Study4
     */
    static public Study4 getStudy(String studyID) throws Exception {
        return (Study4)TelnebexClient.getObject(studyID,"fStudy");
    }
    /**
     * Retrieve EGMS resource instance given its ID.
     *
     * @param egmsID
     * @return EGMSResource2
     */
    static public EGMSResource2 getEGMSResource(String egmsID) throws Exception {
        return (EGMSResource2)TelnebexClient.getObject(egmsID,"cEGMSResource");
    }

    /**
     * Retrieve dataset instance given its ID.
     *
     * @param datasetID
     * @return Dataset
     */
    static public Dataset getDataset(String datasetID) throws Exception {
        // Uses the fStudy type, the same as getStudy, but returns the wider Dataset type.
        return (Dataset)TelnebexClient.getObject(datasetID,"fStudy");
    }

    /**
     * Return Telnebex object.
     *
     * @param objectID
     * @param type of object to retrieve
     * @return Object
     */
    static public Object getObject(String objectID,String type) throws Exception {
        // Builds serverUrl + "/obj/" + type + "/" + objectID, for example ".../obj/fStudy/S1", and
        // reloads it through the protocol database.
        return (Protocol.getDB().reload(new URL(TelnebexClient.getServerUrl()+"/obj/"+type+"/"+objectID)));
    }

    /**
     * Return URL of local server.
     *
     * @return Server URL
     */
    static public String getServerUrl() throws Exception {
        return TelnebexClient.getBindServerURL().toString();
    }

    /**
     * Initialise client calls to server.
     */
    static public void protocolInit() throws Exception {
        // A new Protocol is created on every call, while service initialisation runs only once.
        Protocol.newProtocol();
        if (!ProtocolInit){
            Init.serviceInit();
            ProtocolInit = true;
        }
    }

    /**
     * Initialise client calls to server.
     */
    static public void init() throws Exception {
        init(null);
    }

    /**
     * Initialise client calls to server.
     *
     * @param language
     */
    static public void init(String language) throws Exception {
        logger.debug("[init");
        // Any failure, including login, is logged and not rethrown, so callers cannot tell whether
        // init succeeded.
        try {
            TelnebexClient.protocolInit();
            // Locales are set before login, so the session starts with them.
            if (language != null) {
                I18n.setAcceptedLocales(I18n.getLocalesFromString(language));
            }
            TelnebexClient.login();
        }
        catch (Exception e) {
            logger.error(e,e);
        }
        logger.debug("init]");
    }

    /**
     * Login to Telnebex server.
     *
     * @return Server instance
     */
    static public Server login() throws Exception {
        // Logs in with the system user from TelnebexProperties to the configured server, and
        // returns that server.
        String serverID = TelnebexProperties.getServer();
        String userID = TelnebexProperties.getSystemUserID();
        String password = TelnebexProperties.getSystemUserPwd();
        logger.debug("login to Server "+serverID);
        Server server = TelnebexClient.getServer(serverID);
        server.Login(userID,password).execute();
        logger.debug("Logged in as: "+userID);
        return server;
    }

    /**
     * Get language ID.
     *
     * @param study
     * @return Language ID
     */
    static public String getLanguageId(Study study) throws Exception {
        // Casts to Study4, so a study of another kind throws ClassCastException.
        return FileOp.getLanguageId(study.getId(), ((Study4)study).getLanguage());
    }

    /**
     * Set HTTP timeout for all connections.
     *
     * @param timeout in seconds
     */
    static public void setHttpTimeout(int timeout){
        Protocol.setHTTPTimeoutInSecs(timeout);
    }

    /**
     * Get HTTP timeout for all connections.
     *
     * @return timeout in seconds
     */
    static public int getHttpTimeout() {
        return Protocol.getHTTPTimeoutInSecs();
    }
}
