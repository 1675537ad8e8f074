/*
 * Builds and reads zip-based publishing packages: each one holds a Manifest.xml plus DDI, data or
 * cube, and EGMS files for one or more languages. The File constructor reads the manifest into the
 * languages, notifications and catalogs fields. Every file the manifest names is extracted through
 * getFileFromZip into a temporary directory for this instance, and catalogs unknown on this server
 * are then replaced by the server name. The (id, type) constructor and the public addLanguage
 * overloads instead write content into a rollback temp directory, and savePackage serializes the
 * manifest with unParse and zips all listed files. The first language put into the languages map
 * gets no file-name suffix and is written as the Default element. finalize removes both temp
 * directories and, for rollback packages not marked in progress, the zip itself.
 */
package telnebex.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import telnebex.api.MIMEObject;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.DatafileLocal;
import telnebex.server.MigrationUtils;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Generate and parse Telnebex Update Packages used for the Manager
 *
 * Class supports generating and parsing of updates packages. Files included
 * in packages are DDI, NSDstat, RESOURCE and EGMS. Each package may contain
 * files for multiple languages of which one is a root/primary/base language.
 * The base language is always first in files stored.
 * Class contains methods for saving and reading packages
 */
public class TelnebexPublishingPackage{

    private static final String TMPDIRPREFIX = "PublishingPackage_";
    private static final String ROLLBACKPREFIX = "RollbackFiles-";
    private static final String PACKAGE_VERSION = "1.0";
    /**
     * Computed once per instance, so the temp directory suffixes and the rollback zip name from
     * one object all share the same stamp.
     */
    private final String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SS").format(new Date());
    /**
     * Ends with a separator, so names such as "rollbacks" can be appended directly.
     */
    private final String dataDir = TelnebexConfig.getDataDir().getAbsolutePath() + File.separator;
    // Ids containing _ are changed to ! when a package manifest is parsed
    private String id = null;
    /**
     * Set only when the manifest ID contains '_'. getFileFromZip uses it to rewrite that ID to the
     * '!' form inside extracted .xml and .rdf entries.
     */
    private String originalId = null;
    private String type = null;
    private String name;
    private String rollBackTmpDir;
    private File rollbackDir;
    private File tmpDir = null;
    private File packageFile = null;
    private Date scheduleDate = null;
    private Document dom;
    /**
     * Keyed by lower-cased language code in insertion order. The first entry is the default
     * language; getDefaultLanguageCode, getLanguageSuffix, hasDDI, hasEGMS and unParse all depend
     * on that.
     */
    private LinkedHashMap<String, LanguageFileSet> languages;

    /**
     * Keyed by lower-cased language code. unParse writes only the texts whose key matches a
     * language in the languages map.
     */
    private LinkedHashMap<String, String> notificationTexts;
    /**
     * Holds catalog IDs without duplicates. For a parsed package, any text before "/fCatalog/" has
     * been cut off.
     */
    private LinkedList<String> catalogs;
    /**
     * True only for packages built by the (id, type) constructor; finalize deletes the zip of such
     * packages unless dirty is set.
     */
    private boolean fromPublishedData = false;
    /**
     * Set by inProgress and cleared by successFulPackageDeployment. It only affects whether
     * finalize deletes a rollback package file.
     */
    private boolean dirty = false;
    private boolean manifestFound = false;
    // if the indicator is set to true, then the package must be modified to
    // the new id
    private boolean idHasBeenModified = false;

    /**
     * Becomes true only when parseManifest reaches its end, so it stays false when there is no
     * manifest, when parsing throws, or when the manifest is not valid XML.
     */
    public boolean parseOK = false;

    private static Log logger = LogFactory.getLog(TelnebexPublishingPackage.class);

    /**
     * Creates a Telnebex package from a file. Parses the manifest file
     * @param packageFile
     * @throws Exception
     */
    public TelnebexPublishingPackage(File packageFile) throws Exception {

        // These collections are filled later by parseManifest through its addLanguage, addCatalog
        // and notification steps.
        languages = new LinkedHashMap<String, LanguageFileSet>();
        notificationTexts = new LinkedHashMap<String, String>();
        catalogs = new LinkedList<String>();

        // Tries to read the "Manifest.xml"
        // Create a zipFile object from the packageFile

        ZipFile zip = null;
        Document manifest = null;
        // Must be set before parseManifest runs, because getFileFromZip reopens this zip for every
        // entry the manifest references.
        this.packageFile =  packageFile;
        zip = new ZipFile(packageFile);
        ZipEntry manifestFile = zip.getEntry("Manifest.xml");
        if (null != manifestFile) {
            manifestFound = true;
        }
        try{
             // A zip without a manifest leaves manifestFound and parseOK false.
             if (manifestFound) {
        	 // The manifest is decoded as UTF-8, matching the encoding savePackage writes it in.
        	 BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(manifestFile),"UTF-8"));

             StringBuffer buffer = new StringBuffer();
             String line;

             // Lines are concatenated with a line break after each one, so multi-line notification
             // text keeps its line breaks.
             while ((line = in.readLine()) != null){
                 buffer.append(line).append('\n');
             }

             // The boolean argument is passed as false to the XMLUtils parser; a SAXException
             // leaves manifest null, so nothing is parsed.
             manifest = XMLUtils.parseDocument(buffer.toString(),false);
             }

        }catch(SAXException ex){
        	logger.error(ex, ex);
        } finally {
            zip.close();
        }
        // Parsing happens after the zip is closed; getFileFromZip opens its own ZipFile for each
        // entry.
        if (null != manifest) {
            try {
                parseManifest(manifest);
            } catch (DOMException e) {
                logger.error(e, e);

            }
        }
        // This runs even when no manifest was found, in which case the catalog list is empty and
        // nothing changes.
        replaceNonExistingCatalogsWithServerName();
    }


    /**
     * Sets up an empty package for rollback data, to be filled with the public addLanguage
     * overloads and written with savePackage.
     */
    public TelnebexPublishingPackage(String id, String type) {
        languages = new LinkedHashMap<String, LanguageFileSet>();
        notificationTexts = new LinkedHashMap<String, String>();
        catalogs = new LinkedList<String>();

        fromPublishedData = true;

        setId(id);
        setType(type);

        // rollbackDir must exist before the package path below is built from it.
        createRollbackDir();

        // The zip lands at <dataDir>rollbacks/Rollback-<id>_<timeStamp>.zip.
        packageFile = new File( rollbackDir.getAbsolutePath() + File.separator + "Rollback-" + getId() + "_" + timeStamp + ".zip");

    }


    /**
     * Each catalog ID that cannot be found is replaced in place by the server name. A failure on
     * one entry is logged and the loop goes on with the next.
     */
    private void replaceNonExistingCatalogsWithServerName() throws Exception {
        for (int i=0;i<catalogs.size();i++) {
            try {
                String desiredCatalogId = catalogs.get(i);
                if (!targetCatalogExistsOnServer(desiredCatalogId)) {
                    logger.warn("Could not find " + desiredCatalogId + " will publish to root folder.");
                    catalogs.set(i, getFirstCatalog());
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    private String getFirstCatalog() {
        return TelnebexProperties.getServer();
    }

    private boolean targetCatalogExistsOnServer(String desiredCatalogId) {
        try {
            // A failed lookup ends in the catch block and counts as not found; only a non-null
            // result counts as present.
            CatalogLocal catalogLocal = MigrationUtils.getCatalogLocalHome().findByPrimaryKey(desiredCatalogId);
            if (catalogLocal == null)
                return false;
            return true;
        } catch (Exception e) {
            logger.debug("Could not find the target catalog on this server");
            logger.debug(e,e);
        }
        return false;
    }

    /**
     * When a non-directory sits at the rollbacks path it is deleted and a directory is made in its
     * place.
     */
    private void createRollbackDir() {
        rollbackDir = new File(dataDir + "rollbacks");
        if (rollbackDir == null) {
            rollbackDir.mkdir();
        } else if (!rollbackDir.isDirectory()) {
            rollbackDir.delete();
            rollbackDir.mkdir();
        }

    }

    /**
     * Reads the ID, Type and optional ScheduleDate attributes from the root element, then the
     * Default language, every Translation, the Notifications and the Catalogs. parseOK is set only
     * at the end.
     */
    private void parseManifest(Document manifest) throws DOMException {

        dom = manifest;
        Element root = dom.getDocumentElement();// Manifest root

        // Get ID attribute
        Attr attribute = root.getAttributeNode("ID");
        assert null != attribute;
        setId(attribute.getNodeValue());
        // Example: ID "S_1" becomes "S!1", with originalId "S_1" and idHasBeenModified true; the
        // inner check is true whenever a '_' is present.
        if (id.indexOf('_') != -1) {
            originalId  = id;
            id = id.replace('_', '!');
            if (!originalId.equals(id)) {
                idHasBeenModified  = true;
            }
        }

        // Get Type attribute
        attribute = root.getAttributeNode("Type");
        assert null != attribute;
        setType(attribute.getNodeValue());

        // Get Publish date if exists
        attribute = root.getAttributeNode("ScheduleDate");
        // Without a ScheduleDate attribute, scheduleDate keeps the value it had before (null for a
        // new instance).
        if (null != attribute) {
            setScheduleDate(attribute.getNodeValue());
        }

        assert dom.getElementsByTagName("Default").getLength() == 1;

        NodeList notificationsNode = dom.getElementsByTagName("Notifications");
        assert notificationsNode.getLength() < 2;

        // item(0) yields null when the element is absent; that null is checked before the
        // notifications are read.
        Node notifications = notificationsNode.item(0);

        NodeList catalogsNodeList = dom.getElementsByTagName("Catalogs");
        assert catalogsNodeList.getLength() < 2;

        Node catalogsNode = catalogsNodeList.item(0);

        // Parse list of languages
        assert languages.size() == 0;
        Node defaultLang = dom.getElementsByTagName("Default").item(0);

        // The Default element is parsed first, so its language becomes the first key in languages.
        LanguageFileSet defaultlfs = addLanguage(defaultLang);

        assert languages.size() == 1;

        // getElementsByTagName searches the whole document, so Translation elements are found
        // inside the Translations wrapper that unParse writes.
        NodeList langs = dom.getElementsByTagName("Translation");
        for ( int i=0; i<langs.getLength(); i++ ) {
            Node lang = langs.item(i);

           LanguageFileSet lfs = addLanguage(lang);
            assert lfs != null;
            // The assertions require every translation to carry the same kinds of files as the
            // default language, with an equal number of data files.
            assert (defaultlfs.getDDIFileName() == null && lfs.getDDIFileName() == null) ||
                   (defaultlfs.getDDIFileName() != null && lfs.getDDIFileName() != null);
            assert (defaultlfs.getEGMSResourceFileName() == null && lfs.getEGMSResourceFileName() == null) ||
                    (defaultlfs.getEGMSResourceFileName() != null && lfs.getEGMSResourceFileName() != null);
            assert defaultlfs.getDataFileNames().size() == lfs.getDataFileNames().size();
        }

        // Get notifications
        if (notifications != null) {
            NodeList children = notifications.getChildNodes();

            for ( int i=0; i<children.getLength(); i++ ) {
                Node child = children.item(i);
                // Whitespace text nodes between elements are skipped by the name check, and
                // Notification elements without a Lang attribute are ignored.
                if ( "Notification".equals(child.getNodeName()) ) {
                    Attr langAttr = ((Element)child).getAttributeNode("Lang");
                    if (null != langAttr) {
                        // Lower-cased so the keys match the language codes that addLanguage(Node)
                        // lower-cases too.
                        String lang = langAttr.getNodeValue().toLowerCase();
                        assert !notificationTexts.containsKey(lang);
                        notificationTexts.put(lang, child.getTextContent());
                    }
                }
            }
        }

        // Get catalogs
        if (catalogsNode != null) {
            NodeList children = catalogsNode.getChildNodes();

            for ( int i=0; i<children.getLength(); i++ ) {
                Node catalog = children.item(i);
                if ( "Catalog".equals(catalog.getNodeName()) ) {
                    Attr value = ((Element)catalog).getAttributeNode("ID");
                    if (null != value) {
                        String caturl = value.getNodeValue();
                        int start = caturl.indexOf("/fCatalog/") + 10;
                        if (start == 9)
                            start = 0;
                        addCatalog(caturl.substring(start));
                    }
                }
            }
        }

        parseOK = true;

    }


    /**
     * Gets ID
     * @return The ID for the package
     */
    public String getId() {
        return id;
    }

    /**
     * Sets ID
     * @param id ID for the package
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets type
     * @return The type of the package
     */
    public String getType() {
        return type;
    }

    /**
     *
     * @return True if the package is a Telnebex Study Package
     */
    public boolean isStudy() {
        return "STUDY".equals(getType());
    }

    /**
     *
     * @return True if the package is a EGMS Package
     */
    public boolean isEGMS() {
        return "EGMS".equals(getType());
    }

    /**
     *
     * @return True if the package is a Telnebex cube Package
     */
    public boolean isCube() {
        return "CUBE".equals(getType());
    }

    /**
     * Sets the type
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the name
     * @return The human readable name of the package
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name
     * @param name The human readable name of the package
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the languages stored in the package
     * @return All languages in the package
     */
    public LinkedHashMap<String, LanguageFileSet> getLanguages() {
        return languages;
    }

    public LinkedHashMap<String, String> getNotifications() {
	return notificationTexts;
    }

    /**
     * Gets the default language from the package
     * @return  Default language id e.g. eng
     */
    public String getDefaultLanguageCode() {
        // Returns the code of the first inserted language set. An empty map throws, so callers
        // check isEmpty first.
        return ((LanguageFileSet)languages.values().toArray()[0]).getLanguageCode();
    }

    /**
     * Check whether the language is default or translation
     * @param languageCode The language id
     * @return "_" plus the language id. For the default language the string is empty
     */
    private String getLanguageSuffix(String languageCode) {
        // When no language has been added yet, the suffix is empty, so the first language added
        // always gets "". Example: default "eng" with id "S1" gives "S1.xml", and "fre" gives
        // "S1_fre.xml".
        if (null != languages && languages.size() >= 1) {
            if (getDefaultLanguageCode().equals(languageCode)) {
                return "";
            } else {
                return "_" + languageCode;
            }
        }
        return "";
    }

    /**
     * Check whether the package is a Republish
     * @return True if the package is a republish
     */
    public boolean isRepublish() {
        // A package that names no catalogs counts as a republish.
        return catalogs.size() == 0;
    }

    /**
     * Adds a language-object
     * @param lfs
     */
    private void addLanguage(LanguageFileSet lfs) {
        // A second set with the same language code replaces the first one but keeps its original
        // position in the map.
        languages.put(lfs.getLanguageCode(), lfs);
    }

    /**
     * Stores the DDI in the rollback temp directory, unzipping it first when zipped. Failures are
     * logged and leave the DDI name null. Each data file is then recorded by the path it will have
     * in the data directory, depending on the package type.
     */
    public void addLanguage(String languageCode, MIMEObject ddi, Collection<DatafileLocal> dataFiles) {

        LanguageFileSet lfs = new LanguageFileSet(languageCode);

        String DDIFileName = null;
        File DDIFile = null;

        try {

            if (ddi.isZipped()) {
            	DDIFile = gunzipMimeObject(languageCode,ddi,"xml");
            } else {
                // Written as <rollbackTmp><id><suffix>.xml, the same name gunzipMimeObject
                // produces for zipped content.
                DDIFile = ddi.getContentAsFile(getRollbackTmpDir() + getId() + getLanguageSuffix(languageCode) + ".xml");
            }
            DDIFileName = DDIFile.getAbsolutePath();

        } catch (IOException e1) {
            logger.error(e1, e1);
        } catch (Exception e1) {
            logger.error(e1, e1);
        }

        lfs.setDDIFileName(DDIFileName);

        for (DatafileLocal dataFile : dataFiles) {
            try {
                // Types other than STUDY and CUBE record no data files. A null type throws inside
                // the try, and that error is logged for each data file.
                if (getType().equals("STUDY")) {
                    // Example: id "S1", language "fre" (not default) and datafile ID "F1" give
                    // <dataDir>/S1_fre_F1.<NSDstatSuffix>.
                    String fileName = TelnebexConfig.getDataDir() + File.separator + getId() + getLanguageSuffix(languageCode) + "_" + dataFile.getDdiDatafileID() + "." + TelnebexConfig.NSDstatSuffix;
                    lfs.addDataFileName(dataFile.getDdiDatafileID(), fileName);
                } else if (getType().equals("CUBE")) {
                    String fileName = TelnebexConfig.getDataDir() + File.separator + getId() + getLanguageSuffix(languageCode) + "_" + dataFile.getDdiDatafileID() + "." + TelnebexConfig.NSDcubeSuffix;
                    lfs.addCubeFileName(dataFile.getDdiDatafileID(), fileName);
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

        addLanguage(lfs);

    }

    /**
     * Writes the raw content to a .gz file, inflates it in 8192-byte chunks to a file with the
     * given extension, deletes the .gz and returns the inflated file.
     */
    private File gunzipMimeObject(String languageCode,MIMEObject mimeObj, String extension) throws Exception,
            IOException, FileNotFoundException {

        int sChunk = 8192;
        String DDIFileName;
        String source;

        // The extension argument comes without a dot; null falls back to ".xml".
        if (extension == null) {
        	extension = ".xml";
        } else {
        	extension = "." + extension;
        }

        File DDIFile = mimeObj.getContentAsFile(getRollbackTmpDir() + getId() + getLanguageSuffix(languageCode) + ".gz");
        DDIFileName = DDIFile.getAbsolutePath();

        mimeObj.getType();

        // Example: ".../S1_fre.gz" with extension "xml" becomes ".../S1_fre.xml". If the returned
        // path lacks ".gz", it is appended, and the extension follows the whole name.
        if (DDIFileName.endsWith(".gz")) source = DDIFileName.substring(0,DDIFileName.length()-3) + extension;
        else {
        	DDIFileName = DDIFileName + ".gz";
        	source = DDIFileName + extension;
        }

        FileInputStream in=new FileInputStream(DDIFileName);
        GZIPInputStream zipin = null;
        FileOutputStream out = null;
        try {
            zipin = new GZIPInputStream(in);
            byte[] buffer = new byte[sChunk];

            out=new FileOutputStream(source);

            int length;
            while((length=zipin.read(buffer,0,sChunk))!=-1)
                out.write(buffer,0,length);
        } finally {
            // out is closed first. Closing the GZIPInputStream also closes the file stream it
            // wraps, so in is closed directly only when the wrapper was never built.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                if (zipin != null) {
                    zipin.close();
                } else {
                    in.close();
                }
            }
        }

        // The .gz copy is removed only after decompression succeeds; an exception leaves it in the
        // rollback temp directory until finalize.
        DDIFile.delete();

        return new File(source);

    }

    /**
     * Writes the resource's RDF to <rollbackTmp><id><suffix>.rdf in UTF-8 and records one related
     * document file. Any failure is logged, and the language set is added anyway, possibly with no
     * file names.
     */
    public void addLanguage(String languageCode, EGMSResourceLocal subResource) {

        LanguageFileSet lfs = new LanguageFileSet(languageCode);
        try {
            MIMEObject EGMSObj = subResource.toRDF();

            String EGMSrdf = EGMSObj.getContent();
            File EGMSFile = new File(getRollbackTmpDir() + getId() + getLanguageSuffix(languageCode) + ".rdf");
            OutputStreamWriter fileWriter = new OutputStreamWriter (new FileOutputStream(EGMSFile), Charset.forName("UTF-8"));
            fileWriter.write(EGMSrdf);
            fileWriter.close();
            lfs.setEGMSResourceFileName(EGMSFile.getAbsolutePath());

            // Save any files in the directory related to the egms resource (only one assumed here)
            File resourceDir = new File(TelnebexConfig.getDataResourceDir(),subResource.getId());
            if (resourceDir.exists()) {
                File[] files = resourceDir.listFiles();
                if (files != null) {
                    // Each iteration overwrites the document name, so only the last file returned
                    // by listFiles is kept.
                    for (File resourceFile : files) {
                        lfs.setEGMSDocFileName(resourceFile.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e,e);
        }

        addLanguage(lfs);

    }

    public void addCatalog(String id) {
        // avoid duplicates
        if (!catalogs.contains(id)) {
            catalogs.add(id);
        }
    }

    /**
     * Builds a language set from a Default or Translation element. A file is recorded only when
     * its zip entry extracts successfully. Returns null, without adding it, when neither a DDI nor
     * an EGMS file was found.
     */
    private LanguageFileSet addLanguage(Node langRootNode) {

        // Get language attribute

        NamedNodeMap attrs = langRootNode.getAttributes();
        // A missing Lang attribute throws a NullPointerException, which the constructor does not
        // catch.
        String languageCode = attrs.getNamedItem("Lang").getNodeValue().toLowerCase();

        LanguageFileSet lfs = new LanguageFileSet(languageCode);

        NodeList children = langRootNode.getChildNodes();

        for ( int i=0; i<children.getLength(); i++ ) {
            String fileName = null;
            String docFileName = null;

            Node child = children.item(i);
            NamedNodeMap nnm = child.getAttributes();

            // Text nodes have no attributes, so only element children are examined.
            if (nnm != null) {
                if ("DDI".equals(child.getNodeName())) {
                    fileName = nnm.getNamedItem("File").getNodeValue();
                } else if ("Datafile".equals(child.getNodeName())) {
                    fileName = nnm.getNamedItem("File").getNodeValue();
                } else if ("Cubefile".equals(child.getNodeName())) {
                    fileName = nnm.getNamedItem("File").getNodeValue();
                } else if ("EGMS".equals(child.getNodeName())) {
                    Node docNode = nnm.getNamedItem("DocFile");
                    if (docNode != null) {
                        docFileName = docNode.getNodeValue();
                    }
                    Node egmsNode = nnm.getNamedItem("EGMSFile");
                    if (egmsNode != null) {
                        fileName = egmsNode.getNodeValue();
                    }
                }
                // The extraction is attempted here, so every file name recorded below already
                // exists in the temp directory.
                if (fileName != null && getFileFromZip(fileName) != null) {
                    if ("DDI".equals(child.getNodeName())) {
                        lfs.setDDIFileName(fileName);
                    } else if ("EGMS".equals(child.getNodeName())) {
                        lfs.setEGMSResourceFileName(fileName);
                        if (docFileName != null) {
                            lfs.setEGMSDocFileName(docFileName);
                        }
                    } else if ("Datafile".equals(child.getNodeName())) {
                        assert isStudy();
                        
                        String id = nnm.getNamedItem("ID").getNodeValue();
                        // Data and cube files are recorded as full temp-directory paths, whereas
                        // DDI and EGMS names stay as written in the manifest.
                        lfs.addDataFileName(id, getTmpDir() + fileName);
                    } else if ("Cubefile".equals(child.getNodeName())) {
                        assert isCube();
                        
                        String id = nnm.getNamedItem("ID").getNodeValue();
                        lfs.addCubeFileName(id, getTmpDir() + fileName);
                    }
                }
            }

        }
        // A language with neither DDI nor EGMS content is dropped.
        if (lfs.getDDIFileName() == null && lfs.getEGMSResourceFileName() == null) {
            return null;
        }
        addLanguage(lfs);
        return lfs;
    }

    public boolean isManifestFound() {
        return manifestFound;
    }

    public boolean hasDDI() {
        // Only the default language is checked; translations are assumed to match it, as the
        // assertions in parseManifest require.
        if (languages.isEmpty() || null == getDefaultLanguageCode()) {
            return false;
        }
        return languages.get(getDefaultLanguageCode()).getDDIFileName() != null;
    }

    public boolean hasEGMS() {
        if (languages.isEmpty() || null == getDefaultLanguageCode()) {
            return false;
        }
        return languages.get(getDefaultLanguageCode()).getEGMSResourceFileName() != null;
    }

    public LinkedList<String> getCatalogs() {
        return catalogs;
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm", the same form unParse writes. Unparseable text is logged and
     * sets the date to null.
     */
    public void setScheduleDate(String dateAsString) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            date = sdf.parse(dateAsString);
        } catch (ParseException e) {
            logger.error(e,e);
        }
        setScheduleDate(date);
    }

    /**
     * Extracts one entry to <tmpDir><fileName> and returns that file, or null on any failure. The
     * entry is looked up by its base name only, matching the flat entry names savePackage writes.
     */
    public File getFileFromZip(String fileName) {
        if (null == fileName) {
            return null;
        }
        ZipFile zip = null;
        // Get the file entry
        try {
            File requestedFile = new File(fileName);
            zip = new ZipFile(packageFile);

            ZipEntry file = zip.getEntry(requestedFile.getName());

            // The temp-directory prefix is joined to the name as given in the manifest, so any
            // directory parts of the name are kept in the target path.
            File targetFile = new File(getTmpDir() + fileName);
            // Names that resolve outside the temp directory, such as "../x", return null and are
            // never extracted.
            if (!isInsideDirectory(new File(getTmpDir()), targetFile)) {
                return null;
            }

            // If the file has already been unzipped, reuse the file
            if (targetFile.exists()) {
                return targetFile;

                // extract the entry into the newly created file
            } else if (targetFile.createNewFile()){

                // A missing entry makes file null; the resulting exception is caught below, so
                // null is returned.
                String fileSuffix = file.getName().substring(file.getName().lastIndexOf('.'));

                // Only when the manifest ID had '_' replaced are .xml (DDI) and .rdf (EGMS) texts
                // rewritten to the new ID. Every other entry is copied byte for byte.
                if (idHasBeenModified && fileSuffix.equalsIgnoreCase(".xml")) {
                    String fileString = FileUtils.readAll(zip.getInputStream(file));
                    fileString = FileOp.replaceIdInDDI(fileString, originalId, id);
                    FileUtils.writeAll(targetFile, fileString);
                    return targetFile;
                } else if (idHasBeenModified && fileSuffix.equalsIgnoreCase(".rdf")) {
                    String fileString = FileUtils.readAll(zip.getInputStream(file));
                    fileString = FileOp.replaceIdInEgmsRdf(fileString, originalId, id);
                    FileUtils.writeAll(targetFile, fileString);
                    return targetFile;
                } else {
                    // copyInputStream closes both streams once the copy is done.
                    copyInputStream(zip.getInputStream(file), new BufferedOutputStream((new FileOutputStream(targetFile))));
                    return targetFile;
                }
            }
        } catch (Exception ex) {
            logger.error(ex, ex);
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    logger.error(e, e);
                }
            }
        }

        // Reached only when createNewFile reports that the file already exists.
        return null;
    }



    /**
     * Both paths are made canonical, and a separator is added to the base, so a sibling such as
     * "/tmp/ab" is not taken to lie inside "/tmp/a".
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private String getTmpDir() {
        // Created lazily, once per instance. A unique temp file name is reserved, then the file is
        // deleted and recreated as a directory. If creation fails, "" is returned, so callers'
        // paths become relative.
        if (tmpDir == null) {
            try {
                tmpDir  = File.createTempFile(TMPDIRPREFIX, "-" + timeStamp);
            } catch (IOException e) {
                return "";
            }
            tmpDir.delete();
            tmpDir.mkdir();
        }
        return tmpDir.getAbsolutePath() + File.separator;
    }

    /**
     * Same lazy unique-directory scheme as getTmpDir, but the path is cached with its trailing
     * separator.
     */
    private String getRollbackTmpDir() {
        if (rollBackTmpDir == null) {
            File tmpDir;
            try {
                tmpDir  = File.createTempFile(ROLLBACKPREFIX, "-" + timeStamp);
            } catch (IOException e) {
                return "";
            }
            tmpDir.delete();
            tmpDir.mkdir();
            rollBackTmpDir = tmpDir.getAbsolutePath() + File.separator;
        }
        return rollBackTmpDir;
    }

    private static final void copyInputStream(InputStream in, OutputStream out) throws IOException
    {
      byte[] buffer = new byte[1024];
      int len;

      // Any non-negative read count is written, so a zero-length read just loops again.
      while((len = in.read(buffer)) >= 0)
        out.write(buffer, 0, len);

      in.close();
      out.close();
    }

    /**
     * Writes the manifest XML: root attributes, then the first language as Default, then a
     * Translations wrapper holding every other language, then Catalogs, then Notifications if
     * there are any. Language and file details come from LanguageFileSet.unParse.
     */
    private String unParse() {

        StringBuilder xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<TelnebexPublishingPackage Version=\"" + PACKAGE_VERSION
            + "\" Type=\"" + getType() + "\" ID=\"" + getId()+ "\"");

        if (scheduleDate != null) {
            xml.append(" ScheduleDate=\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getScheduleDate()) + "\"");
        }
        xml.append(">\n");

        boolean firstLanguage = true;
        Object[] keys = languages.keySet().toArray();
        for (int j=0;j<keys.length;j++) {
            LanguageFileSet lang = languages.get(keys[j]);
            String tag;
            if (firstLanguage) {
                tag = "Default";
            } else {
                tag = "Translation";
            }
            xml.append("<" + tag + " Lang=\"" + lang.getLanguageCode() + "\">\n");

            xml.append(lang.unParse());

            xml.append("</" + tag + ">\n");
            // The Translations wrapper opens right after the Default element and closes after the
            // loop, even when there are no translations.
            if (firstLanguage) {
                xml.append("<Translations>\n");
            }
            firstLanguage = false;
        }
        xml.append("</Translations>\n");

        xml.append("<Catalogs>\n");

        // Catalog IDs and notification texts are escaped, while language codes, Type and ID are
        // inserted as they are.
        for (String cat : catalogs) {
            xml.append("<Catalog ID=\"" + LanguageFileSet.escapeXml(cat) + "\" />\n");
        }
        xml.append("</Catalogs>\n");

        // Stays true until the first notification is written, so the Notifications element is
        // opened once and closed only when at least one text was written.
        boolean foundFirstNotification = true;

        for (int j=0;j<keys.length;j++) {
            LanguageFileSet lang = languages.get(keys[j]);
            String text = notificationTexts.get(lang.getLanguageCode());

            if (text != null) {
                if (foundFirstNotification) {
                    xml.append("<Notifications>\n");
                }
                xml.append("<Notification Lang=\"" + lang.getLanguageCode() + "\">\n");
                xml.append(LanguageFileSet.escapeXml(text));
                xml.append("\n</Notification>\n");
                foundFirstNotification = false;
            }
        }
        if (!foundFirstNotification) {
            xml.append("</Notifications>\n");
        }

        xml.append("</TelnebexPublishingPackage>");

        return xml.toString();

    }

    /**
     * Clearing dirty lets finalize delete a rollback package file.
     */
    public void successFulPackageDeployment() {
        dirty = false;
    }

    /**
     * While dirty is set, finalize keeps the package file.
     */
    public void inProgress() {
        dirty = true;
    }

    // Returncodes
    // 0 Package created successfully

    // 1 Package not created. Manifest not saved
    // 2 Package not created. Something went wrong

    public int savePackage() {

        // Return codes: 0 for a written zip, 1 when the manifest could not be written, and 2 when
        // building the zip failed.
        File manifestFile = null;

        String manifest = unParse();

        // Write manifest to temporary file in rollback dir
        try {
            // The manifest is staged in the rollback temp directory so it can be zipped like any
            // other file.
            manifestFile = new File(getRollbackTmpDir() + "Manifest.xml" );
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(manifestFile), Charset.forName("UTF-8"));
            out.write(manifest);
            out.close();
        } catch (IOException e) {
            logger.error(e, e);
            return 1;
        }

        // Create list of all files to save

        LinkedList<String> fileList = new LinkedList<String>();

        // The manifest is always the first entry, followed by each language's DDI, data, cube and
        // EGMS files in language order.
        fileList.add(manifestFile.getAbsolutePath());

        for (String language : languages.keySet()) {
            LanguageFileSet langSet = languages.get(language);

            String DDIFile = langSet.getDDIFileName();
            if (DDIFile != null) {
                fileList.add(DDIFile);
            }

            for (String file : langSet.getDataFileNames().keySet()) {
                fileList.add(langSet.getDataFileNames().get(file));
            }

            for (String file: langSet.getCubeFileNames().keySet()) {
                fileList.add(langSet.getCubeFileNames().get(file));
            }

            String egmsResourceFile = langSet.getEGMSResourceFileName();
            String egmsDocFile = langSet.getEGMSDocFileName();
            if (egmsResourceFile != null) {
                fileList.add(egmsResourceFile);
            }
            if (egmsDocFile != null) {
                fileList.add(egmsDocFile);
            }
        }

        byte[] buf = new byte[1024];

        try {
            String outFilename = packageFile.getAbsolutePath();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
            try {
                for (String fileName : fileList) {
                    FileInputStream in = new FileInputStream(fileName);
                    try {
                        // Entries use only the file's base name, so the zip has a flat layout;
                        // getFileFromZip looks entries up the same way.
                        out.putNextEntry(new ZipEntry((new File(fileName).getName())));
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.closeEntry();
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failure after the zip was opened can leave a partial file at packageFile.
            return 2;
        }
        return 0;
    }


    /**
     * Deletes the files in both temp directories (one level deep) and then the directories
     * themselves. Calling the getters creates any directory that was never made, which is then
     * removed at once. Rollback zips are deleted unless marked in progress.
     */
    @Override
    protected void finalize() {
        LinkedList<File> tmpDirs = new LinkedList<File>();

        tmpDirs.add(new File(getTmpDir()));
        tmpDirs.add(new File(getRollbackTmpDir()));

        for (File dir : tmpDirs) {
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File tempFile : files) {
                        tempFile.delete();
                    }
                }
                dir.delete();
            }
        }

        // Packages read from a file are never deleted here; only the rollback zips made by the
        // (id, type) constructor are.
        if (fromPublishedData && !dirty) {
            getPackageFile().delete();
        }

    }

    /**
     * Either the file passed to the reading constructor or the rollback zip path built by the (id,
     * type) constructor.
     */
    public File getPackageFile() {
        return packageFile;
    }

}
