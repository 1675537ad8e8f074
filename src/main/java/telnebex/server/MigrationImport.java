package telnebex.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import telnebex.api.Version;
import telnebex.api.faster.Catalog;
import telnebex.api.utils.FileUtils;
import telnebex.ejbean.EJBHomeFactory;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.ejbean.acu.UserLocal;
import telnebex.ejbean.acu.UserLocalHome;
import telnebex.ejbean.common.ServerLocal;
import telnebex.ejbean.common.ServerLocalHome;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexBundle;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.TelnebexPublishingPackage;
import telnebex.util.ZipUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.tm.TransactionManagerService;

/**
 * Class for importing data from migration package or bundle to server.
 * 
 */
public class MigrationImport {

	/**
	 * Imports a migration package or 3.5 bundle into an empty server, then re-imports the users
	 * that were on the server before the import.
	 */
	private static Log logger = LogFactory.getLog(MigrationImport.class);
	
	private File miggrationInputDir;

	private File publishingPackagesTempDir;	

	private File rdfFilesTempDir;
	
	private File oldUsers;	
	
	private boolean versionIs3_5;
	
	int publishFileCount;
	
	private List<String> failedItems; // for storing failed migration items
	
	private MigrationStatusFromServer migrationStatus;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss");

	private ServerLocal localServer;
	
	/**
	 * Imports a migration package or a migration bundle into the server.
	 * @param inputFile The input file.
	 * @return A string that indicates whether the import was successfull or not.  
	 */
	public String importMigrationPackageOrBundle(File inputFile) {
		TransactionManagerService ts = new TransactionManagerService();
		logger.info("Current transaction timeout is " + ts.getTransactionTimeout());
		
		try {
			executeImportMigrationPackageOrBundle(inputFile);
			processPublishingFailures();
			return "0";
		}
		catch(Exception e) {
			logger.error(e, e);
			return "EXCEPTION:" + e.getMessage();
		} 		
	}
	
	/*
	 * Does the actual work for importMigrationPackageOrBundle().
	 */
	private void executeImportMigrationPackageOrBundle(File inputFile) throws Exception {
		// Status, counter and failure list are reset so each import starts from zero.
		this.migrationStatus = new MigrationStatusFromServer();
		this.publishFileCount = 0;		
		this.failedItems = new ArrayList<String>();
		
		long startTime = System.currentTimeMillis();
		// Start logging...
		String dateStr = dateFormat.format(startTime);		
		logger.info("importMigrationPackageOrBundle started at " + dateStr);				

		MigrationUtils.checkIfUserCanceled(migrationStatus);	
		
		// Checked before any catalog, temp dir or user is touched, so a refused import leaves the
		// server as it was. The caller then returns "EXCEPTION:SERVER_NOT_EMPTY".
		ensureEmptyServer();
		
		makeHiddenObjectsCatalog();
		
		// Making the temp dir
		makeTempDirs();
		
		if(isLocationFile(inputFile)) {
			String location = FileOp.fileToString(inputFile);
			// Replaces the temp input dir, so the package is read in place and nothing is
			// unzipped.
			miggrationInputDir = new File(location);
		}
		else {
			//Unpacking the migration package
			String message = ServerTranslation.translate("extracting.package");
			migrationStatus.sendMigrationMessage(message);			
			// Requires makeTempDirs to have run first, since it sets the unzip target.
			ZipUtil.unzip(inputFile, miggrationInputDir);
			MigrationUtils.checkIfUserCanceled(migrationStatus);			
		}
		
		// Has the migration data been created by a Telnebex 3.5 or earlier server?
		String message  = ServerTranslation.translate("checking.version");
		migrationStatus.sendMigrationMessage(message);			
		versionIs3_5 = is3_5Bundle(miggrationInputDir);
		if(versionIs3_5) {
			logger.info("Migration package comes from 3.5 server, will convert to 4.0 format");
			convertBundleToMigrationPackage(miggrationInputDir);
			logger.info("convertBundleToMigrationPackage done");
		}
		else {
			logger.info("Migration package comes from 4.0 or newer server");			
			// Replaces the temp packages dir; only the 3.5 converter fills that temp dir.
			publishingPackagesTempDir = new File(miggrationInputDir, "PublishingPackages");
		}
		
		// The users already in the server are copied aside here and imported
		// again after the migration package has been imported.
		copyOldUsers();
		
		// Starting the real migration work
		importMigrationPackage();
		
		importOldUsers();

		removeMyServerCatalogFromLostAndFound();
		
		// We are done
		float elapsedTimeSec = (System.currentTimeMillis() - startTime) / 1000.0f;
		logger.info("importMigrationPackageOrBundle done after " + elapsedTimeSec + " seconds.");
	}
	
	private void ensureEmptyServer() throws Exception {
		if(!MigrationUtils.serverIsEmpty()) {
			logger.info("Server is not empty - this migration import will not proceed.");
			throw new Exception("SERVER_NOT_EMPTY");
		}				
	}
	
	private void removeMyServerCatalogFromLostAndFound() throws Exception {
		ServerLocal server = getLocalServer();
		Collection<CatalogLocal> orphans = server.GetOrphans(Catalog.CLASS_ID);
		Iterator<CatalogLocal> i = orphans.iterator();
		while(i.hasNext()) {
			try {
				CatalogLocal catalog = i.next();
				// Any orphan catalog whose label contains "MyServer" is removed. A failure on one
				// catalog is logged and the loop carries on.
				if(catalog.getLabel().contains("MyServer")) {
					catalog.Remove();
				}
			}
			catch(Exception e) {
				logger.error(e, e);
			}
		}		
	}

	private void makeHiddenObjectsCatalog() throws CreateException, NamingException, Exception {
		try {
			CatalogLocal catalog = MigrationUtils.getCatalogLocalHome().create("HIDDENOBJECTSCATALOG");
			catalog.setLabel("Hidden Objects");		
		}
		catch (Exception e) {
			// The catalog may already exist; failures are ignored
		}
	}
	
	private void makeTempDirs() throws Exception {
		miggrationInputDir = FileUtils.createTempDir("MigrationInputTempDir");
		publishingPackagesTempDir = FileUtils.createTempDir("PublishingPackagesTempDir");
		rdfFilesTempDir = FileUtils.createTempDir("RdfFilesTempDir");
	}
	
	/*
	 * A file that is not a zip file and is small is taken to contain the
	 * location of an already extracted migration package.
	 */
	private boolean isLocationFile(File file) throws Exception {
		try {
			new ZipFile(file).close();
			return false;
		}
		catch(Exception e) {
			return file.length() < 500L;
		}
	}
	
	/*
	 * Converts the bundle in bundleDir to the migration package layout,
	 * placing the packages in publishingPackagesTempDir and the rdf files in rdfFilesTempDir.
	 */
	private void convertBundleToMigrationPackage(File bundleDir) throws Exception {
		BundleToMigrationPackageConverter converter = new BundleToMigrationPackageConverter(migrationStatus, bundleDir, publishingPackagesTempDir, rdfFilesTempDir);
		converter.convertBundleToMigrationPackage();
	}

	private void importMigrationPackage() throws Exception {		
		if(versionIs3_5) {
			// The bundle has already been converted to the migration package layout.
			verifyUserRdf();
			installPublishingPackages();
			importRdfFiles();
		}
		else {
			// First version 4.0 bundle
			checkMigrationPackageVersion();
			
			copyRdfFiles(new File(miggrationInputDir, "TelnebexBundle.zip"));
			verifyUserRdf();			
			
			//First import all rdf files
			importRdfFiles();			
			installPublishingPackages();
			importStructureRdf();// Structure is imported again after the packages are installed
		}
		
		// At last
		importDerivedVariables();		
	}

	private void verifyUserRdf() throws Exception {
		// We verify that all user roles are included in the ACU policy.
		File userRdfFile = new File(this.rdfFilesTempDir, "user.rdf");
		UserRdfVerifier userRdfVerifier = new UserRdfVerifier(userRdfFile);
		if(userRdfVerifier.rolesAreMissing()) {
			String errorMessage = getMissingRolesErrorMessage(userRdfVerifier.getMissingRoles());
			throw new Exception(errorMessage);
		}
		
	}

	private String getMissingRolesErrorMessage(List<String> missingRoles) {
		String message = "The following roles are assigned to users, but not specified in the ACU policy: \n\n";
		for(String role : missingRoles) {
			message += role + ", ";
		}
		
		// Strip last comma
		message = message.substring(0, message.length()-2);							
		
		message += ".\n\nFor the import to work a policy containing the missing roles must be apllied to the server.";
		return message;
	}

	/*
	 * All rdf files are imported here.
	 */	
	private void importRdfFiles() throws Exception {		
		MigrationUtils.checkIfUserCanceled(migrationStatus);
		importUserRdf();
		importHiddenRdf();
		importStructureRdf();
		importStatementRdf();
	}
	
	private void importUserRdf() throws Exception {		
		migrationStatus.sendMigrationMessage("Importing user.rdf..");		
		logger.info("Importing user.rdf");

		File userRdfFile = new File(this.rdfFilesTempDir, "user.rdf");
		if(userRdfFile.exists()) {
			
			// We escape &'s before importing the file
			String rdfFileAsString = FileUtils.textFileToString(userRdfFile.getPath(), "UTF-8");
			String rdfSansAmp = MigrationUtils.escapeAmpersands(rdfFileAsString);
			// The file is deleted and rewritten under the same path. The File is rebuilt below for
			// the import.
			if(!userRdfFile.delete()) {
				throw new Exception("Could not escape illegal characters in " + userRdfFile.getPath());
			}
			FileUtils.writeAll(userRdfFile.getPath(), rdfSansAmp, "UTF-8");
			
			userRdfFile = new File(this.rdfFilesTempDir, "user.rdf");
			
			importRdfFile(userRdfFile);			
		}		
	}
	
	private void importHiddenRdf() throws Exception {
		migrationStatus.sendMigrationMessage("Importing hidden.rdf..");		
		logger.info("Importing hidden.rdf");		
		File hiddenRdfFile = new File(rdfFilesTempDir, "hidden.rdf");
		if(hiddenRdfFile.exists()) {
			
			if(versionIs3_5) {
				// Study ids in 3.5 rdf files need their underscores fixed up
				MigrationUtils.replaceUnderscoresInStudyIds(hiddenRdfFile);
			}
			
			importRdfFile(hiddenRdfFile);
		}
	}	
	
	private void importStructureRdf() throws Exception {
		migrationStatus.sendMigrationMessage("Importing structure.rdf..");		
		logger.info("Importing structure.rdf");		
		File structureRdfFile = new File(rdfFilesTempDir, "structure.rdf");
		if(structureRdfFile.exists()) {			
			// Replaced in place, so when structure.rdf is imported a second time the placeholder
			// is already gone.
			FileUtils.fileReplace(structureRdfFile, "@server.name@", TelnebexProperties.getServer());
			
			if(versionIs3_5) {
				MigrationUtils.replaceUnderscoresInStudyIds(structureRdfFile);
			}
			
			importRdfFile(structureRdfFile);			 
		}

	}
	
	private void importStatementRdf() throws Exception {
		migrationStatus.sendMigrationMessage("Importing statement.rdf..");		
		logger.info("Importing statement.rdf");		
		
		File file = new File(rdfFilesTempDir, "statement.rdf");
		if ( null != file && file.exists() ) {			
			
			// Rewrites the numbered creator property to the plain Dublin Core creator before
			// import.
			FileUtils.fileReplace(file, "http://purl.org/dc/elements/1.1/creator_0", "http://purl.org/dc/elements/1.1/creator");			
			
			logger.debug("import statement rdf begin");
			new StatementRdfImporter().importRdf(file);
			logger.debug("import statement rdf end");
		}
	}
	
	/*
	 * Imports an rdf file into NEOOM.
	 */	
	private void importRdfFile(File file) throws Exception {
		try {
			NEOOMMainBean.importRDF(file);
		}
		catch(Exception e) {
			logger.error("Problems importing rdf file: " + file.getName());
			throw e;			
		}
	}

	private void importDerivedVariables() throws Exception {
		File varFile = new File(miggrationInputDir, "DerivedVars.txt");
		if(varFile.exists()) {
			DerivedVariablesMigrator.importDerivedVariables(varFile, failedItems);
		}
	}

	private UserLocalHome getUserHome() throws NamingException {
		return (UserLocalHome) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/aUser");		
	}

	/*
	 * Publishes the packages in publishingPackagesTempDir to the server.
	 */
	private void installPublishingPackages() throws Exception {	
		File[] files = ZipUtil.getFiles(this.publishingPackagesTempDir);
		ServerLocal localServer = getLocalServer();
		for(File file : files) {
			// A failure in one package is recorded and the loop goes on to the next.
			installPublishingPackage(localServer, file, files.length);
		}
		logger.info("installPublishingPackages done");
	}

	/*
	 * A publish result other than "0" marks the package as failed.
	 */
	private void installPublishingPackage(ServerLocal localServer, File file, int totalPackageCount) throws Exception {
		// The count is incremented before the message is built, so the first package reports 1 of
		// N, and the progress bar runs from 1 to N.
		Object[] parameters = {++ this.publishFileCount, totalPackageCount};		
		String message = ServerTranslation.translate("installing.package", parameters);
		MigrationUtils.checkIfUserCanceled(migrationStatus);

		migrationStatus.sendMigrationMessage(message, 1, totalPackageCount, publishFileCount);								
		
		// Stays "1" if PublishFile throws, so the finally block still records the package as
		// failed even though the catch returns early.
		String result = "1";
		try {
			result = localServer.PublishFile(file).getContent();
		}
		catch(Exception e) {
			logger.error(e, e);
			return;
		}
		finally {
			logger.info("Package: " + file.getName() + " Result: " + result);
			if(!result.equals("0")) {						
				addFailedMigrationItemToErrorMessage(file);				
			}			
		}				
	}
	
	/*
	 * Adds failed migration items to the error message explaining 
	 * what went wrong.
	 */
	private void addFailedMigrationItemToErrorMessage(File file)	throws Exception {
		TelnebexPublishingPackage npp = new TelnebexPublishingPackage(file);
		failedItems.add(npp.getId());
	}	

	/*
	 * Copies the rdf files from the bundle zip file to the rdf temp dir. The import of these
	 * rdf files happen later.
	 */
	private void copyRdfFiles(File bundleFile) throws Exception {
		migrationStatus.sendMigrationMessage("Extracting rdf files from Telnebex-Bundle.zip..");	

		logger.info("Copying rdf files..");
		ZipFile zipFile = new ZipFile(bundleFile);
		Enumeration entries = zipFile.entries();
		while(entries.hasMoreElements()) {
			// Names are matched by substring, whatever folder they sit in. If several entries
			// match the same name, the last one written wins. Entries that match none are skipped.
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if(entry.isDirectory()){
				continue;
			}
			
			String entryName = entry.getName();
			File destFile;
			if (entryName.indexOf("hidden.rdf") != -1) {
				destFile = new File(rdfFilesTempDir, "hidden.rdf");
			}
			else if (entryName.indexOf("statement.rdf") != -1) {
				destFile = new File(rdfFilesTempDir, "statement.rdf");
			}
			else if (entryName.indexOf("structure.rdf") != -1) {
				destFile = new File(rdfFilesTempDir, "structure.rdf");
			}
			else if (entryName.indexOf("user.rdf") != -1) {
				destFile = new File(rdfFilesTempDir, "user.rdf");
			}
			else {
				continue;
			}
			FileOutputStream destOutputStream = new FileOutputStream(destFile);			
			ZipUtil.copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(destOutputStream));
		}
		zipFile.close();
	}
	
	private void processPublishingFailures() throws Exception {
		// Any package id recorded during publishing turns the whole import into an "EXCEPTION:"
		// result, even though everything else was imported. Each id is followed by ", ".
		if(failedItems.size() > 0) {
			String errorMsg = ServerTranslation.translate("migration.failure.for.items");
			Iterator<String> i = failedItems.iterator();
			while(i.hasNext()) {
				String id = i.next();
				errorMsg += id + ", ";
			}						
			throw new Exception(errorMsg);
		}
	}
	
	private ServerLocal getLocalServer() throws Exception {
		if(null == localServer) {
			// Uses the first server returned by findAll and caches it for later calls.
			localServer = (ServerLocal)((ServerLocalHome)MigrationUtils.getLocalHome("java:/comp/env/ejb/cServer")).findAll().toArray()[0];
		}
		return localServer;
	}	
	
	private void copyOldUsers() throws Exception {
		
		// First ensure no null fields for the users before they are copied
		setNullUserFieldsToEmptyString();			
		
		TelnebexBundle bundle = new TelnebexBundle();
		bundle.copyUsers();//Copies the user.rdf to the bundles data dir
		oldUsers = new File(TelnebexConfig.getBundlesDataDir(), "user.rdf");		
	}
	
	/**
	 * Null fields are replaced with "" on the live user entities before copyUsers writes them to
	 * user.rdf.
	 */
	private void setNullUserFieldsToEmptyString() throws Exception {
		Collection<UserLocal> users = getUserHome().findAll();
		Iterator<UserLocal> it = users.iterator();
		while(it.hasNext()) {
			UserLocal user = it.next();
			if(null == user.getComment()) {
				user.setComment("");
			}
			
			if(null == user.getCreationDate()) {
				user.setCreationDate("");
			}
						
			if(null == user.getLabel()) {
				user.setLabel("");
			}
			
			if(null == user.getPassword()) {
				user.setPassword("");
			}				
		}		
	}

	private void importOldUsers() throws Exception {		
		File oldUsersFile = oldUsers;		
		
		// Null if copyOldUsers never ran, in which case nothing is re-imported.
		if(oldUsersFile != null && oldUsersFile.exists()) {			
			getLocalServer().Import(oldUsersFile);
		}		
	}	
	
	/*
	 * A bundle without version.txt is taken to come from a 3.5 or earlier server.
	 */
	private boolean is3_5Bundle(File dir) throws Exception {
		File file = new File(dir, "version.txt");
		return !file.exists();
	}	
	
	/*
	 * We will notify but not stop the migration if the server version
	 * is older than the version that created the migration package.
	 */
	private void checkMigrationPackageVersion() throws Exception {
		File versionFile = new File(miggrationInputDir, "version.txt");
		String versionFileAsString = FileOp.fileToString(versionFile);		
		BufferedReader reader = new BufferedReader(new StringReader(versionFileAsString));
		String packageVersionString = reader.readLine();
		logger.info("Migration package is from server version: " + packageVersionString);

		// Test for server version
		String serverVersionString = Version.getVersion();
		logger.info("This server version is: " + serverVersionString);
		
		// Plain string comparison, so for example "4.0" sorts before "4.1". A package from a newer
		// server only causes a warning.
		if(serverVersionString.compareTo(packageVersionString) < 0) {
			logger.warn("This server version is older than the server version that created the migration package!");
		}	
	}	

}
