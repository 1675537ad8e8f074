package telnebex.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnebex.api.utils.FileUtils;
import telnebex.server.admin.FileOp;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ZipUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will copy the data and metadata files of a bundle into
 * temporary package directories and create the Manifest file for the
 * publishing packages. The publishing packages will be then zipped and
 * the package information will be stored in PublishingPackageDefinition
 * objects.
 */

public class BundleToMigrationPackageConverter {
    
	private static Log logger = LogFactory.getLog(BundleToMigrationPackageConverter.class);
	
    private File bundleDir;
    
    private File publishingPackagesTempDir;
    
    private File rdfFilesTempDir;
    
    private File dataDir;
    
    private List<PublishingPackageDefinition> publishingPackageDefinitions;
    
    private String egmsFileText;
    
    private MigrationStatusFromServer migrationStatus;
    
    private List<String> dataFileNames;
    
    private DdiFileIdParser ddiFileIdParser;
    
    public BundleToMigrationPackageConverter(
		MigrationStatusFromServer ms, 
		File bundleDir, 
        File publishingPackagesTempDir, 
        File rdfFilesTempDir) throws Exception {
        
        this.migrationStatus = ms;
    	this.bundleDir = bundleDir;
        this.publishingPackagesTempDir = publishingPackagesTempDir;
        this.rdfFilesTempDir = rdfFilesTempDir;
        this.dataDir = new File(bundleDir + "/data");    
        ddiFileIdParser = new DdiFileIdParser();
    }

    public void convertBundleToMigrationPackage() throws Exception {
    	
    	MigrationUtils.checkIfUserCanceled(migrationStatus);
    	    	
    	dataDir = new File(bundleDir + "/data");
        getEgmsFileText();
        publishingPackageDefinitions = new ArrayList<PublishingPackageDefinition>();
        migrationStatus.sendMigrationMessage("Analyzing files..");
        createStudyAndCubePublishingPackagesDefinitions();
        createEgmsPublishingPackagesDefinitions();
        createPublishingPackages();
        copyRdfFiles();
    }
    
    private String getEgmsFileText() throws Exception {
        if (null == egmsFileText) {
            File egmsFile = new File(dataDir, "egms.rdf");
            if(egmsFile.exists()) {
            	egmsFileText = FileUtils.textFileToString(egmsFile.getPath(), "UTF-8");
            }
        }
        return egmsFileText;
    }
    
    /**
     * This method will go through all the DDI files and create
     * publishing packages definitions from the DDI file name. 
     * Data file names and cube names will be recorded in here
     * as well.  
     * @throws Exception
     */
    private void createStudyAndCubePublishingPackagesDefinitions() throws Exception {
        String[] dataDirFileNames = dataDir.list();
        for(String fileName : dataDirFileNames) {
            // process DDI files, one by one
            if(fileName.toLowerCase().endsWith("xml")) {
                File ddiFile = new File(dataDir, fileName);
                String id = ddiFileIdParser.getIdFromDdiFile(ddiFile);
                // create the pubDef and add the ddi file
                PublishingPackageDefinition pubDef = createPublishingPackageDefinition(id);
                pubDef.setDDIFile(fileName);
                // the DDI is corresponding to a cube
                if(isCube(id)) {
                	pubDef.setType("CUBE");
                    String cubeFileName = getCubeFileName(id);
                    pubDef.setCubeFile(cubeFileName);
                    pubDef.setCubeFileID(extractFileId(cubeFileName));
                }
                // the DDI is corresponding to a study
                else {
                	pubDef.setType("STUDY");
                    List<String> studyFileNames = getStudyFileNames(id);
                    for(String studyFileName : studyFileNames) {
                    	pubDef.getDataFiles().add(studyFileName);
                    	pubDef.getDataFileIDs().add(extractFileId(studyFileName));
                    }
                }
            }
        }
    }
    
    private PublishingPackageDefinition createPublishingPackageDefinition(String ID) {
        PublishingPackageDefinition pubDef = new PublishingPackageDefinition();
        publishingPackageDefinitions.add(pubDef);
        pubDef.setID(ID);
        pubDef.setDefaultLanguage("en");
        pubDef.getCatalogIDs().add("HIDDENOBJECTSCATALOG");
        return pubDef;
    }

    /**
     * This will check if the the data file with the given ID
     * will be a cube. We will have to construct an imaginary
     * cube file name from the ID and then try to find if such
     * file exists in the Data dir.
     * @param ID
     * @return
     */
    private boolean isCube(String ID) {
        return getDataFileNames().contains(getCubeFileName(ID));
    }
    
    private List<String> getDataFileNames() {
    
        if(dataFileNames != null)
            return dataFileNames;        
        dataFileNames = new ArrayList<String>();
        String[] dataDirFileNames = dataDir.list();
        for(String fileName : dataDirFileNames) {
            if(fileName.toLowerCase().endsWith("nsdstat") || 
                fileName.toLowerCase().endsWith("nsdstatcube"))
                dataFileNames.add(fileName);
        }
        return dataFileNames;
    }
    
    private String getCubeFileName(String ID) {
        return ID + "_C1.NSDstatCube";
    }
    
    private String extractFileId(String fileName) {
    	int startIndex = fileName.lastIndexOf('_') + 1;
    	int endIndex = fileName.lastIndexOf('.');
    	return fileName.substring(startIndex, endIndex);
    }
    
    private List<String> getStudyFileNames(String ID) {
        List<String> fileNames = new ArrayList<String>();
        String regExp =  ID.toLowerCase() + "_f[1-9][0-9]*\\.nsdstat";
        Pattern pattern = Pattern.compile(regExp);
        for (String fileName : getDataFileNames()) {
            Matcher matcher = pattern.matcher(fileName.toLowerCase());
            if (matcher.matches()) 
                fileNames.add(fileName);
        }
        return fileNames;
    }
        
    /**
     * This method will find all the EGMS ids and then create
     * corresponding EGMS file for each ID / pubDef.
     * 
     * @throws Exception
     */
    private void createEgmsPublishingPackagesDefinitions() throws Exception {
        List<String> egmsIds = getEgmsIds();
        for (String id : egmsIds) {
            PublishingPackageDefinition pubDef = createPublishingPackageDefinition(id);
            pubDef.setType("EGMS");
            pubDef.setEgmsFile(pubDef.getID() + ".rdf");
            createEgmsRdfFile(pubDef);
            
            // gets EGMS Document
            File resourceDir = new File(bundleDir + "/data/resource/" + pubDef.getID());
            File[] files = resourceDir.listFiles();
            if(files != null && files.length > 0)
                pubDef.setEgmsDocFile(files[0].getName());
        }
    }
    
    /**
     * This method will get EGMS ids from the text of the EGMS rdf
     * that was read into egmsFileText
     * @return
     * @throws Exception
     */
    private List<String> getEgmsIds() throws Exception {
        // extract Egms ids from egmsFileText
        List<String> egmsIds = new ArrayList<String>();
        if (egmsFileText != null) {
            
            char[] text = egmsFileText.toCharArray();
            char[] idStartWord = "r:resource=\"./obj/cEGMSResource/".toCharArray(); 
            char idEndChar = '\"';
            boolean shouldRetrieveId = false; 
            int wordIndex = 0;
            int idStartWordLength = idStartWord.length;
            String id = "";
            
            for(char element: text) {
                if(shouldRetrieveId) {
                    if(element == idEndChar) {
                        shouldRetrieveId = false;
                        if(isEgmsId(id)) {
                            egmsIds.add(id);
                        }
                        id = "";
                    }
                    else
                        id += element;
                }
                else {
                    if(element == idStartWord[wordIndex]) {
                        wordIndex++;
                        if(wordIndex >= idStartWordLength) {
                            shouldRetrieveId = true;
                            wordIndex = 0;
                        }
                    }
                    else 
                        wordIndex = 0;
                }
            }
        }
        return egmsIds;
    }
    
    private boolean isEgmsId(String id) {
        if(id.startsWith("EGMS")) {
            String numberPart = id.substring(4);
            try {
                Double.parseDouble(numberPart);
                return true;
            }
            catch(Exception err) {
                // not number part so not EGMS Id
                return false;
            }
        }
        else 
            return false;
    }
        
    private void createEgmsRdfFile(PublishingPackageDefinition pubDef) throws Exception {
        pubDef.setEgmsFile(pubDef.getID() + ".rdf");
        File rdfFile = new File(bundleDir + "/data", pubDef.getEgmsFile());
        String rdfFileText = getEgmsFileNameSpaceDefinition();
        int idIndex = egmsFileText.lastIndexOf(pubDef.getID() + "\"");
        int startIndex = egmsFileText.substring(0, idIndex).lastIndexOf("<p2:EGMSResource2");
        int endIndex = egmsFileText.indexOf("</p2:EGMSResource2>", startIndex) + "</p2:EGMSResource2>".length();
        rdfFileText += egmsFileText.substring(startIndex, endIndex);
        rdfFileText += "\n</r:RDF>";
        FileUtils.writeAll(rdfFile, rdfFileText, "UTF-8");
    }
        
    private String getEgmsFileNameSpaceDefinition() {
        String text = "<r:RDF\n"; 
        text += "xmlns:r=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n";
        text += "xmlns:s=\"http://www.w3.org/TR/1999/PR-rdf-schema-19990303#\"\n";
        text += "xmlns:n=\"http://www.telnebex.org/rdf/\"\n";
        text += "xmlns:p3=\"http://www.telnebex.org/rdf/\"\n";
        text += "xmlns:p1=\"http://www.telnebex.org/rdf/acu/\"\n";
        text += "xmlns:p5=\"http://www.telnebex.org/rdf/hc/\"\n";
        text += "xmlns:p4=\"http://www.telnebex.org/rdf/faster/\"\n";
        text += "xmlns:p2=\"http://www.telnebex.org/rdf/common/\"\n";
        text += "xmlns:n9=\"http://www.telnebex.org/rdf/common/DCResource#\"\n";
        text += "xmlns:n8=\"http://www.telnebex.org/rdf/common/EGMSResource#\"\n";
        text += "xmlns:n7=\"http://www.telnebex.org/rdf/common/EGMSResource2#\"\n";
        text += ">\n\n";
        return text;
    }    

        
    /**
     * Will get all the items in the publishingPackageDefinitions,
     * and create manifest and publishing package for each of them.
     * @throws Exception
     */
    private void createPublishingPackages() throws Exception {
        int count = 1;
        int totalCount = publishingPackageDefinitions.size();
        
        for (PublishingPackageDefinition pubDef : publishingPackageDefinitions) {
        	Object[] parameters = {count, totalCount};
        	String message = ServerTranslation.translate("creating.package", parameters);
        	MigrationUtils.checkIfUserCanceled(migrationStatus);
            migrationStatus.sendMigrationMessage(message, 1, totalCount, count);
            logger.info("Creating package #" + count + ": ID = " + pubDef.getID());
            if (pubDef.getType() == "EGMS")
                createEgmsPublishingPackage(pubDef);
            else if (pubDef.getType() == "CUBE")
                createCubePublishingPackage(pubDef);
            else if (pubDef.getType() == "STUDY")
                createStudyPublishingPackage(pubDef);
            count++;
        }
    }

    private void createEgmsPublishingPackage(PublishingPackageDefinition pubDef) 
            throws Exception {

        // create the package temp dir
        File packageTempDir = FileUtils.createTempDir("packageTempDir");
        
        // add the EGMS to it
        File egmsFile = new File(dataDir, pubDef.getEgmsFile());
        FileOp.copyFile(egmsFile, new File(packageTempDir, pubDef.getEgmsFile()));
        
        // add the EGMS doc to it
        if(pubDef.getEgmsDocFile() != null) {
            File egmsDocFile = new File(dataDir + "/resource/" + pubDef.getID(), pubDef.getEgmsDocFile());
            FileOp.copyFile(egmsDocFile, new File(packageTempDir, pubDef.getEgmsDocFile()));
        }
        
        // create the manifest file
        File manifestFile = new File(packageTempDir, "Manifest.xml");
        pubDef.createManifestFile(manifestFile);
        
        // zip it to publishing package temp dir
        String fileName = pubDef.getID() + "_" + MigrationUtils.getRandomString() + "_Egms.zip";
        File publishingPackage = new File(publishingPackagesTempDir, fileName);
        ZipUtil.zipDir(packageTempDir, publishingPackage);
    } 
    
    private void createCubePublishingPackage(PublishingPackageDefinition pubDef) 
            throws Exception {

        // create the package temp dir
        File packageTempDir = FileUtils.createTempDir("packageTempDir");
        
        // add the DDI and cube files to it
        File DDIFile = new File(dataDir, pubDef.getDDIFile());
        File cubeFile = new File(dataDir, pubDef.getCubeFile());
        FileOp.copyFile(DDIFile, new File(packageTempDir, pubDef.getDDIFile()));
        FileOp.copyFile(cubeFile, new File(packageTempDir, pubDef.getCubeFile()));
        
        // create the manifest file
        File manifestFile = new File(packageTempDir, "Manifest.xml");
        pubDef.createManifestFile(manifestFile);
        
        // zip it to publishing package temp dir
        String fileName = pubDef.getID() + "_" + MigrationUtils.getRandomString() + "_Cube.zip";
        File publishingPackage = new File(publishingPackagesTempDir, fileName);
        ZipUtil.zipDir(packageTempDir, publishingPackage);
    }
    
    private void createStudyPublishingPackage(PublishingPackageDefinition pubDef) 
            throws Exception {

        // create the package temp dir
        File packageTempDir = FileUtils.createTempDir("packageTempDir");
        
        // add the DDI file to it
        File DDIFile = new File(dataDir, pubDef.getDDIFile());
        FileOp.copyFile(DDIFile, new File(packageTempDir, pubDef.getDDIFile()));
        
        // add the data files to it
        for(String dataFileString : pubDef.getDataFiles()) {
	        File dataFile = new File(dataDir, dataFileString);
	        FileOp.copyFile(dataFile, new File(packageTempDir, dataFileString));
        }
        
        // create the manifest file
        File manifestFile = new File(packageTempDir, "Manifest.xml");
        pubDef.createManifestFile(manifestFile);
        
        // zip it to publishing package temp dir
        String fileName = pubDef.getID() + "_" + MigrationUtils.getRandomString() + "_Study.zip";
        File publishingPackage = new File(publishingPackagesTempDir, fileName);
        ZipUtil.zipDir(packageTempDir, publishingPackage);
    }
    
    private void copyRdfFiles() throws Exception {
        
        File sourceFile = new File(dataDir, "user.rdf");
        if(null != sourceFile && sourceFile.exists())
            FileOp.copyFile(sourceFile, new File(rdfFilesTempDir, sourceFile.getName()));
        
        sourceFile = new File(dataDir, "statement.rdf");
        if(null != sourceFile && sourceFile.exists())
            FileOp.copyFile(sourceFile, new File(rdfFilesTempDir, sourceFile.getName()));
        
        sourceFile = new File(dataDir, "hidden.rdf");
        if(null != sourceFile && sourceFile.exists())
            FileOp.copyFile(sourceFile, new File(rdfFilesTempDir, sourceFile.getName()));
        
        File structureRdfDir = new File(bundleDir + "/config/instdata/data");
        sourceFile = new File(structureRdfDir, "structure.rdf");
        
        if(null != sourceFile && sourceFile.exists())
            FileOp.copyFile(sourceFile, new File(rdfFilesTempDir, sourceFile.getName()));
    }
}
