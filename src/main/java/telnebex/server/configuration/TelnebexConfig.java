/*
 * Resolves the server's settings, file-system layout and public URLs as static helpers over the
 * inherited getProperty lookup and server-home accessor. Paths are layered: the install dir yields
 * config and bin, the data-directory property yields data-side files, and the deploy dir, set only
 * under JBoss, yields the web and webview trees. Several resolvers branch on getVersionAsInt
 * thresholds 219, 230 and 301; when the version can't be read they log it and use the newest
 * layout. The URL builders prefer the secure listener, then the plain one, and throw when both are
 * off. Some getters create missing directories as a side effect, so calling them can touch the
 * disk.
 */
package telnebex.server.configuration;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

import telnebex.api.Version;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.SystemProperties;
import telnebex.api.utils.URLUtils;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.repository.Query;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelnebexConfig extends TelnebexProperties {
	
	/**
	 * Day-first pattern: two-digit day, month, four-digit year, then 24-hour time with seconds.
	 */
	public static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public static final String ISO_8859_1 = "ISO-8859-1";
	/**
	 * Fixed in code and returned by getMinimumPasswordLength; it is not read from the properties.
	 */
	public static final int PASSWORD_MINLENGTH = 6;
	
	/**
	 * Extensions that getDatasetFile appends after a dot, e.g. dataset s1 with NSDstatSuffix gives
	 * s1.NSDstat in the data dir.
	 */
	public static String NSDstatSuffix = "NSDstat";
	public static String NSDcubeSuffix = "NSDstatCube";
	public static String NSDcubeCacheSuffix = "gzip";
    public final static String AnsiSuffix = "ansi";
	
	private static Log logger = LogFactory.getLog(TelnebexConfig.class);	
	
	//true if the server is configured to run as a windows service
	public static boolean isServerSetUpAsNTService(){
		// Both tests must pass, so the NT-service property has no effect off Windows. The property
		// is expected to be set, because a null result from getProperty would throw
		// NullPointerException at equalsIgnoreCase.
		return SystemProperties.isWindowsPlatform() 
			&& getProperty(SERVER_NTSERVICES).equalsIgnoreCase(PROPERTY_TRUE);
	}

	public static String getServiceName(){
		return getProperty(SERVER_NTSERVICENAME);
	}

	public static int getMinimumPasswordLength(){
		return PASSWORD_MINLENGTH;
	}
	
	public static String getRevision(){
		return Version.getRevision();
	}
		
	public static String getRevisionAsInt(){
		return Version.getRevisionAsInt();
	}

// System related preferences
	public static int getStatEngineTimeout() {
		// Parsed on each call, so a non-numeric property value throws NumberFormatException to the
		// caller.
		return Integer.parseInt( getProperty( SERVER_STATENGINE_TIMEOUT ));			
	}

	public static int getTransactionTimeout() {
		return Integer.parseInt( getProperty( SERVER_TRANSACTION_TIMEOUT ));			
	}

	public static boolean keepAlive(){
		return getProperty(SERVER_KEEPALIVE).equalsIgnoreCase(PROPERTY_TRUE);
	}
	
	public static boolean isLocalhost(String host){
		// Case-insensitive match against either of the two loopback constants; host must not be
		// null.
		return host.equalsIgnoreCase(SERVER_IP_LOCALHOST) || host.equalsIgnoreCase(SERVER_IP_127001);
	}
				
	public static boolean nonSecureSocketsEnabled(){
		return getProperty(SERVER_NONSECURESOCKETS).equalsIgnoreCase(PROPERTY_TRUE);
	}

	public static boolean secureSocketsEnabled(){
		return getProperty(SERVER_SECURESOCKETS).equalsIgnoreCase(PROPERTY_TRUE);
	}
		
	public static Vector<String[]> getFormats() throws Exception {
		return TelnebexUtils.getFormats();
	}
	
	public static Set<String> getAllInetAddresses(){
		Set<String> hosts = new HashSet<String>();
		try {
			// Resolves every address for the local host name; each entry is
			// InetAddress.toString(), which has the form name/literal-address rather than the bare
			// IP.
			InetAddress [] inet = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (InetAddress ad : inet) {
				hosts.add(ad.toString());
			}							
		} catch (UnknownHostException e) {
			logger.error(e,e);
		}

		// Guarantees a non-empty result: on lookup failure or no addresses, the set holds just
		// SERVER_IP_LOCALHOST.
		if (hosts.isEmpty()) {
			hosts.add(SERVER_IP_LOCALHOST);
		}

		return hosts;
	}
	
	public static boolean isValidHostAddress(String host){
		try {
			// Only success of resolution matters, and the addresses are discarded; a host name may
			// cause a DNS lookup that blocks.
			InetAddress.getAllByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	public static String getJavaHeapOptions(){
		return getProperty(JAVA_HEAP);
	}

	public static boolean hasNeverRun(){
		// Outside JBoss this reports false, so first-run handling applies only in a JBoss
		// container, where a missing run.mrk in the marker dir means the server has not run yet.
		if(containerIsJBoss())
			return !getJBossRunMarker().exists();
		return false;
	}

	public static boolean containerIsJBoss(){
		// The constant is the receiver, so an unset container property gives false instead of
		// throwing.
		return JBOSS_CONTAINER.equalsIgnoreCase(getProperty(SERVER_CONTAINER));
	}

// JBoss related files				
	public static File getJBossDir(){
		return new File(getProperty(JBOSS_HOME));
	}

	public static File getJBossBin(){
		return new File(getJBossDir(), "bin");
	}

	public static File getJBossDefaultDir(){
		// Points at the server/default profile inside the JBoss home; the conf and deploy dirs
		// hang off it.
		return new File(getJBossDir(), "server"+File.separator+"default");
	}
	
	public static File getJBossConfDir(){
		return new File(getJBossDefaultDir(), "conf");
	}
	
	public static File getJBossLogDir(){
		// Built from the server home rather than the JBoss home, so it is the same directory the
		// non-JBoss branch of getServerLogDir gives.
		return new File(getServerHome(), "log");
	}
	
	public static File getJBossLogDirRelative(){
		// Two levels above the process working directory, with no absolute root;
		// getJavaProfilerLogFileRelative builds on it.
		return new File(".."+File.separator+".."+File.separator+"log");
	}
					
	public static String getJdbcUrl(){
		return getProperty(DATABASE_JDBCURL);
	}

	public static String getJdbcSecurityUrl(){
		return getProperty(DATABASE_JDBCSECURITYURL);
	}

	public static String getJdbcDriver(){
		return getProperty(DATABASE_DRIVER);
	}
	
	public static String getJdbcSecurityDriver(){
		return getProperty(DATABASE_DRIVER);
	}

	public static String getTablesSql(){
		// These four SQL getters each delegate to a MySQL variant and return classpath resource
		// paths, not files on disk.
		return getTablesMySQL();
	}

	public static String getAltersSql(){
		return getAltersMySQL();
	}
	
	public static String getPreAltersSql(){
		return getPreAltersMySQL();
	}

	public static String getMVCSoftPM(){
		return getMVCSoftPmMySQL();
	}
	
	public static Query getQuery(String query)throws Exception{
		// A pass-through; whatever Query.newQuery throws reaches the caller.
		return Query.newQuery(query);
	}

	public static boolean isMariaDBIntegrated(){
		return getProperty(MARIADB_INTEGRATION).equalsIgnoreCase(PROPERTY_TRUE);
	}
	
	public static File getMariaDBHome(){
		return new File(getProperty(MARIADB_HOME));
	}

	//marker telling whether the integrated mariadb service is installed; null if mariadb is not integrated
	public static File getMariaDBIntegratedServiceInstalledMarker(){
		// Callers must handle null, which is returned whenever the MariaDB integration property is
		// not true.
		if(!isMariaDBIntegrated()) return null;
		return new File(getMariaDBHome().toString()+File.separator+"service-installed.mrk");
	}

	public static File getMariaDBDatabaseDir(){
		// Resolves to <MariaDB home>/data/<database name>, the name coming from the JDBC database
		// property.
		return new File(getMariaDBHome(),"data"+File.separator+getProperty(DATABASE_JDBCDATABASE));
	}
	
	public static String getMariaDBServiceName(){
		return getProperty(MARIADB_NTSERVICENAME);
	}
// User system related locations and properties		
	public static File getUserDir(){
		// The JVM's working directory at start-up, also the last fallback of getMarkerDir.
		return new File(System.getProperty("user.dir"));
	}
		
	public static File getInstallDir(){
		return getServerHome();
	}
		
	public static File getConfigDir(){
		return new File(getInstallDir(), "config");
	}
		
	public static File getPredefinedACUPolicyDir(){
		return new File(getConfigDir(), "predefined_policies");
	}

	public static File getUserDefinedCUPolicyDir(){
		return new File(getConfigDir(), "userdefined_policies");
	}
		

	public static File getExtDir(){
		return new File(getConfigDir(), "ext");
	}
	
//following dirs are not guaranteed to exist post install				
	public static File getUpdatesDir(){
		File updatesDir = new File(getDataDir(),"updates");
		// The mkdirs result is not checked, so the returned path may still be absent. If
		// getDataDir returns null, File(null, child) treats the child as relative, giving updates
		// under the working directory.
		if(!updatesDir.exists()) updatesDir.mkdirs();
		return updatesDir;
	}	

	public static File getBundlesDir(){
		File bundlesDir = new File(getDataDir(),"bundles");
		if(!bundlesDir.exists()) bundlesDir.mkdirs();
		return bundlesDir;
	}	

	public static File getBundlesDataDir(){
		File bundlesDataDir = new File(getDataDir(),"bundles");
		if(!bundlesDataDir.exists()) bundlesDataDir.mkdirs();
		return bundlesDataDir;
	}	

	public static File getFormsDir(){
		return new File(getConfigDir(), "forms");
	}
	
	public static File getInstdataDir(){
		return new File(getConfigDir(),"instdata");
	}

	public static File getInstdataConfigDir(){
		return new File(getInstdataDir(),"config");
	}

	public static File getInstdataJbossConfDir(){
		return new File(getInstdataDir(),"jboss"+File.separator+"server"+File.separator+"default"+File.separator+"conf");
	}
	
	public static File getInstdataDataDir(){
		return new File(getInstdataDir(), "data");
	}	

	public static File getDeployDir(){
		try {
			if(getVersionAsInt() < 219)
				return new File(getJBossDir(), "deploy");
		}catch (Exception e) {
			logger.error(e,e);
		}
		
		if(containerIsJBoss()) return new File(getJBossDefaultDir(), "deploy");
		return null;
	}
	
	public static File getTelnebexSarDir(){
		// Null outside JBoss. getTelnebexJarFile then resolves relative to the working directory.
		if(containerIsJBoss()) return new File(getDeployDir(), "telnebex-server.sar"); // JBoss!
		return null;
	}
		
	public static File getBinDir(){
		return new File(getInstallDir(), "bin");
	}

	public static File getSolarisBinDir(){
		return new File(getBinDir(), "solaris");
	}
	
	public static File getLinuxBinDir(){
		return new File(getBinDir(), "linux");
	}
	
	public static File getDataDir(){
		File dir = new File(getProperty(SERVER_DATADIRECTORY));
		// The property may still hold the installer token @server.home@ followed by separator and
		// data; only that exact value is replaced by <install dir>/data.
		if (dir.getPath().equals("@server.home@"+File.separator+"data")) {
			dir = new File(getInstallDir(), "data");
			logger.debug("No data directory specified: using default: "+ dir.getPath());
		}
		if(!dir.exists()){
			logger.debug("Data directory does not exist: will create "+dir.getPath());							
			// Returns null when the directory can't be created, so every data-side getter built on
			// this may receive a null parent and resolve relative to the working directory.
			if(!dir.mkdirs()){
				logger.error("Error creating data directory: "+dir.getPath());							
				return null;
			}
		}
		
		return dir;
	}

	public static File getDataRecycleDir(){
		return new File(getDataDir(), "recycle");
	}	

   public static File getDataResourceDir(){
      File dir = new File(getDataDir(), "resource");
      if (!dir.exists()) {
         dir.mkdirs();
      }
      return dir;
   }
   
   public static File getDataScheduleResourceDir() {
      // Nests under the schedule dir, so calling this also ensures data/schedule exists via
      // getDataScheduleDir.
      File dir = new File(getDataScheduleDir(), "resource");
      if (!dir.exists()) {
         dir.mkdirs();
      }
      return dir;
   }
   
   public static File getDataScheduleDir() {
      File dir = new File(getDataDir(), "schedule");
      if (!dir.exists()) {
         dir.mkdirs();
      }
      return dir;
   }
   
	public static File getTemporaryDir(){
		String tempDir = System.getProperty("java.io.tmpdir"); //the server name is appended to the temp dir
		String server = getServer();
		// A null server name is replaced by a fixed folder name so the temp path still gets a
		// per-instance subfolder.
		if(null == server) server = "Serverless";
		// The append is skipped when the name occurs anywhere in the temp path, e.g. temp
		// /tmp/alpha with server alpha stays /tmp/alpha, and a longer segment such as
		// /tmp/alphabet also counts as containing it.
		if(!tempDir.contains(server)) tempDir = tempDir+File.separator+server;
		
	    File tmp = new File(tempDir);
	    if(!tmp.exists()) tmp.mkdirs();
	    
	    return tmp;
	}
		
	public static File getWebRootDir(){
		try {
			// Below version 219 the web root is ROOT in the deploy dir; from 219, or when the
			// version can't be read, it is root.war. Outside JBoss the deploy dir is null, so
			// either name resolves relative to the working directory.
			if(getVersionAsInt() < 219)
				return new File(getDeployDir(), "ROOT"); // JBoss!
		}catch (Exception e) {
			logger.error(e,e);
		}

		return new File(getDeployDir(), "root.war"); // JBoss 5
	}

	public static File getWebTelnebexDir(){
		return new File(getWebRootDir(), "telnebex");
	}
	

	public static File getWebacuDir(){
		return new File(getWebTelnebexDir(), "acu");
	}	

	public static File getWebDocsDir(){
		return new File(getWebTelnebexDir(), "docs");
	}	

	public static File getWebImagesDir(){
		return new File(getWebTelnebexDir(), "images");
	}

	public static File getWebSysDir(){
		return new File(getWebTelnebexDir(), "sys");
	}	

	public static File getWebAccessibleTempDir(){
	   // Created on demand under the web telnebex dir, so its contents are reachable through the
	   // web root.
	   File tmpdir = new File(getWebTelnebexDir()+File.separator+"temp"); 
	   // The mkdirs result is not checked; the path is returned either way.
	   if(!tmpdir.exists()) tmpdir.mkdirs();
	   return tmpdir;
	}

	public static File getWebInfDir(){
		return new File(getWebRootDir(), "WEB-INF");
	}
	
	
	
	public static File getWebviewDir(){
		return new File(getDeployDir(), getWebViewWar());
	}
	
	public static String getWebViewWar() {
		try {
			// Three layouts keyed on version: below 219 nesstarlight, 219 to 300 nesstarlight.war,
			// 301 and above webview.war. getVersionAsInt may be called twice, and an exception
			// from either call logs and falls through to webview.war.
			if(getVersionAsInt() < 219)
				return "nesstarlight"; // JBoss!
			else if (getVersionAsInt() >= 301) {
				return "webview.war";
			} else
				return "nesstarlight.war"; // JBoss 5
		} catch(Exception e) {
			logger.error(e,e);
		}
		return "webview.war"; // Default

	}

	public static File getWebviewWebInfDir(){
		return new File(getWebviewDir(), "WEB-INF");
	}
	
	public static File getLightWebInfStaticDir(){
	    // Resolves to WEB-INF/classes/static inside the webview deployment, used for the pages of
	    // versions 230 to 300.
	    return new File(new File(getWebviewWebInfDir(),"classes"),"static");	
	}

	public static File getLightStaticDir(){
	    return new File(getWebviewDir(),"static");	
	}
	
	public static File getServerLogDir(){
		// Both branches end at <server home>/log; they differ only in how the path is built.
		if(containerIsJBoss()) return getJBossLogDir();
		return new File(getServerHome()+File.separator+"log");
	}

	
	
	public static File getJavaBin(){
		// Reads a property named java.home.dir through getProperty, not the JVM's java.home system
		// property.
		return new File(getProperty("java.home.dir"), "bin");
	}	

	public static File getServerLanguagesDir(){
		return new File(getConfigDir(), "languages");
	}
	
	public static File getWebviewLanguagesDir(){
		// Resolves to WEB-INF/classes/telnebex/webclient/translation inside the webview
		// deployment.
		return new File(new File(new File(new File(getWebviewWebInfDir(),"classes"),"telnebex"),"webclient"),"translation");
	}

	public static File getWebviewConfigDir(){
		return new File(new File(getWebviewWebInfDir(),"classes"),"config");
	}	
	
	public static String getTablesMySQL(){
		return "/META-INF/tables-mysql.sql";
	}

	public static String getAltersMySQL(){
		return "/META-INF/alters-mysql.sql";
	}	
	
	public static String getPreAltersMySQL(){
		return "/META-INF/pre-alters-mysql.sql";
	}	

	public static String getMVCSoftPmMySQL(){
		return "/META-INF/mvcsoft-pm-mysql.xm";
	}	
	
	public static File getReadMeFile(){
		return new File(getInstallDir(), "ReadMe.html");
	}
	
	public static File getJavaExe(){
		// The platform check picks the executable name; the directory comes from getJavaBin in
		// both cases.
		if(SystemProperties.isWindowsPlatform())
			return new File(getJavaBin(), "java.exe");
		else return new File(getJavaBin(), "java");
	}

	public static File getTelnebexServiceExe(){
		// Lives in the JBoss bin dir, unlike the launch scripts below, which sit in the install
		// bin dir.
		return new File(getJBossBin(), "TelnebexService.exe");	
	}

	public static File getInstallBatchFile(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "install.bat");
		else return new File(getBinDir(), "install.sh");
	}
	
	public static File getLaunchBatchFile(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "launch.bat");
		else return new File(getBinDir(), "launch.sh");
	}
		
	public static File getRunBatchFile(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "run.bat");
		else return new File(getBinDir(), "run.sh");
	}
	
	public static File getPolicyEditorBatchFile(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "policyeditor.bat");
		else return new File(getBinDir(), "policyeditor.sh");
	}	

	public static File getStopBatchFile(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "stop.bat");
		else return new File(getBinDir(), "stop.sh");
	}
	
	public static File getCleanupBatchFile(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "cleanup.bat");
		else return new File(getBinDir(), "cleanup.sh");
	}	
	
	public static File getServerLogFile(){
		// Null outside JBoss; getConfigLogFile and getInstallLogFile, by contrast, resolve in both
		// cases.
		if(containerIsJBoss()) return new File(getJBossLogDir(), "server.log");
		return null;
	}

	public static File getClientLogFile(){		
		if(containerIsJBoss()) return new File(getJBossLogDir(), "client.log");
		return null;
	}

	public static File getConfigLogFile(){		
		return new File(getServerLogDir(), "config.log");
	}
	
	public static File getInstallLogFile(){		
		return new File(getServerLogDir(), "install.log");
	}
	
	//note: this is a relative path
	public static File getJavaProfilerLogFileRelative(){
		// Gives ../../log/java.hprof.log under JBoss and null otherwise.
		if(containerIsJBoss()) return new File(getJBossLogDirRelative(),"java.hprof.log");
		return null;
	}
	
	//for sar version
	public static File getTelnebexJarFile(){
		return new File(getTelnebexSarDir(), "telnebex-server.jar");	
	}
		
	public static File getDeployEarFile(){
		return new File(getDeployDir(), "neoom2ejb.ear");	
	}	

	public static File getTelnebexDataSourceFile(){
		return new File(getDeployDir(), "telnebex-ds.xml");	
	}

	public static File getMarkerDir() {
		// A non-empty marker.dir system property wins, but only if it names an existing directory;
		// when it is set but invalid, <server home>/run is not tried and the working directory is
		// used. When unset, <server home>/run is used if it is an existing directory, else the
		// working directory.
		String configuredMarkerDir = System.getProperty("marker.dir");
		if( null != configuredMarkerDir && !configuredMarkerDir.equals("") ) {
			
			File cmd = new File (configuredMarkerDir);
			if( cmd.exists() && cmd.isDirectory()) return cmd;
 		}else{
			File cmd= new File(getServerHome(),"run");
			if( cmd.exists() && cmd.isDirectory()) return cmd;
		}
		return getUserDir();
	}	

	public static File getShutdownFile(){
		// All marker files resolve through getMarkerDir, so changing marker.dir moves the
		// shutdown, install, run and remote-debugging markers together.
		return new File(getMarkerDir(), "shutdown.mrk");
	}	
	
	public static File getInstallFile(){
		return new File(getMarkerDir(), "install.mrk");
	}

	public static File getUpdateFile(){			
		// Sits in the per-server temp dir, separate from getTelnebexUpdateZip, which lives in
		// data/updates.
		return new File(getTemporaryDir(), "update.zip");
	}	
		
// NSD related runtime files in server data directory
	public static File getCatalogFile(){
		return new File(getDataDir(), "catalog.rdf");
	}
	
	public static File getHiddenFile(){
		return new File(getDataDir(), "hidden.rdf");
	}
		
	public static File getStructureFile(){
		return new File(getDataDir(), "structure.rdf");
	}

	public static File getStatementFile(){
		return new File(getDataDir(), "statement.rdf");
	}

	public static File getEgmsFile(){
		return new File(getDataDir(), "egms.rdf");
	}

	public static File getDatasetFile(String datasetID, String suffix){
		// Joins id and suffix with a dot, e.g. (s1, xml) gives <data dir>/s1.xml; the other
		// dataset and data-file getters build on this.
		return new File(getDataDir(), datasetID+"."+suffix);
	}

	public static File getScheduleDatasetFile(String datasetID, String suffix){
		return new File(getDataScheduleDir(), datasetID+"."+suffix);
	}

	public static File getDatasetFile(String file){
		return new File(getDataDir(), file);
	}


	public static File getDatasetDDI(String datasetID){
		return getDatasetFile(datasetID, "xml");
	}
	
	public static File getDerivedVariable(String variableID) {
	    return getDatasetFile(variableID, "drv");
	}

	public static File getDatasetDDIZip(String datasetID){
		return getDatasetFile(datasetID, "gzip");
	}

	public static File getDatasetDDISkeleton(String datasetID){
		return getDatasetFile(datasetID, "gz");
	}
	
	public static File getDatasetDDIMarker(String datasetID){
		return getDatasetFile(datasetID, "mrk");
	}
	
	public static File getCubeFile(String cubeID) {
		return getDatasetFile(cubeID, NSDcubeSuffix);
	}
	
    public static File getDefaultCubeCache(String cubeID) {
        return getDatasetFile(cubeID, NSDcubeCacheSuffix);
    }	
	public static File getDataFile(String StudyID){
		return getDatasetFile(StudyID, NSDstatSuffix);
	}
	
	public static File getDataFile(String datasetID, String fileID){
		// Adds the file id after an underscore, e.g. dataset s1 and file f2 give s1_f2.NSDstat.
		return getDatasetFile(datasetID+"_"+fileID, NSDstatSuffix);
	}

	public static File getDataFile(String datasetID, String fileID, String suffix){
		return getDatasetFile(datasetID+"_"+fileID, suffix);
	}

	public static File getScheduleDataFile(String datasetID, String fileID, String suffix){
		return getScheduleDatasetFile(datasetID+"_"+fileID, suffix);
	}
	
	public static File getDTDFile()throws Exception{
		// Defaults to 1.3, matching what getDTDVersion() reports.
		return getDTDFile("1.3");
	}

	public static File getDTDFile(String version)throws Exception{
		// Exact string match on four versions; any other value gives null, and a null version
		// throws NullPointerException at equals.
		if(version.equals("2.0")) return new File(getDataDir(), "codebook-2.0.dtd");
		else if(version.equals("1.3")) return new File(getDataDir(), "codebook-1.3.dtd");
		else if(version.equals("1.2.2")) return new File(getDataDir(), "codebook-1.2.2.dtd");
		else if(version.equals("1.01")) return new File(getDataDir(), "codebook-1.01.dtd");

		return null;
	}	
	
	public static String getDTDVersion(){
		return "1.3";
	}
	
	public static String getDTDVersion(String doctype){
		// Checked in the order 2.0, 1.3, 1.2.2, 1.01, so the first configured DTD identifier found
		// in the doctype wins. A match counts only at a position greater than zero, and null is
		// returned when none match.
		if(StringUtils.indexOfIgnoreCases(doctype, TelnebexProperties.getProperty(TelnebexProperties.WEB_DDIDTD_20)) > 0) return "2.0";
		else if(StringUtils.indexOfIgnoreCases(doctype, TelnebexProperties.getProperty(TelnebexProperties.WEB_DDIDTD_13)) > 0) return "1.3";
		else if(StringUtils.indexOfIgnoreCases(doctype, TelnebexProperties.getProperty(TelnebexProperties.WEB_DDIDTD_122)) > 0) return "1.2.2";
		else if(StringUtils.indexOfIgnoreCases(doctype, TelnebexProperties.getProperty(TelnebexProperties.WEB_DDIDTD_101)) > 0) return "1.01";
		return null;
	}
	
	public static File getSchemaFile(){
		return new File(getConfigDir(), "schema.xml");
	}
	
	public static File getConfigFile(){
		return new File(getConfigDir(), "config.rdf");
	}

	public static File getCertificate(){
		return new File(getConfigDir(), "telnebex.cer");	
	}

	public static File getCatalogWebFile(){
		// The file name is looked up through ServerTranslation rather than fixed, as for the
		// documentation pages and guide URLs below.
		return new File(getConfigDir(), ServerTranslation.translate(745));
	}
		
	public static File getUserPropertiesFile(){
		// Relative to the working directory, unlike the install copy, which sits in the config
		// dir.
		return new File("telnebex.properties");
	}
	
	public static File getInstallPropertiesFile(){
		return new File(getConfigDir(), "telnebex.properties");
	}

	public static File getInstdataPropertiesFile(){
		return new File(getInstdataConfigDir(), "telnebex.properties");
	}	

	public static File getServerPropertiesFile(){
		return new File(getConfigDir(), "server.properties");
	}

	public static File getWebviewPropertiesFile(){
		return new File(getWebviewConfigDir(), "telnebex.properties");
	}	
	
// External executables
	public static File getCubeCreatorExe(){
		// Windows uses the bin dir, Linux x86 the linux subfolder; any other platform gets null,
		// so callers must handle a missing executable. The other external-executable getters below
		// follow the same rule.
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "CubeCreator.exe");
		if(SystemProperties.isLinuxX86Platform())
		    return new File(getLinuxBinDir(), "CubeCreator");
		return null;
	}

	public static File getStatExe(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(), "StatEngine.exe");
		if(SystemProperties.isLinuxX86Platform())
			return new File(getLinuxBinDir(), "StatEngine");
		return null;
	}

	public static File getCubeExe(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(),"nsdCube.exe");
		if(SystemProperties.isLinuxX86Platform())
			return new File(getLinuxBinDir(),"nsdCube");
		return null;
	}

	public static File getConverterExe(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(),"nsdConvert.exe");
		if(SystemProperties.isLinuxX86Platform())
			return new File(getLinuxBinDir(),"nsdConvert");
		return null;
	}

	public static File getMergerExe(){
		if(SystemProperties.isWindowsPlatform())
			return new File(getBinDir(),"Matching.exe");
		if(SystemProperties.isLinuxX86Platform())
			return new File(getLinuxBinDir(),"Matching");
		return null;
	}

	public static File getLoginConfig(){
		return new File(getJBossConfDir(), "login-config.xml");
	}

	public static File getInstdataLoginConfig(){
		return new File(getInstdataJbossConfDir(), "login-config.xml");
	}

	public static File getRemoteDebuggingModeMarker(){
		return new File(getMarkerDir(), "enableRemoteDebugging.mrk");	
	}
	
	public static File getJBossRunMarker(){
		return new File(getMarkerDir(), "run.mrk");
	}
	
	public static String getTelnebexZipName(){
		return "Telnebex-Update.zip";
	}
	
	public static File getTelnebexUpdateZip(){
		// Calling this creates data/updates if it is missing, through getUpdatesDir.
		return new File(getUpdatesDir(), getTelnebexZipName());
	}
	
	public static File getWebRobotsFile(){
		return new File(getWebRootDir(), "robots.txt");
	}
	
// documentation stuff

	public static File getConfigGuidePage(){
		return new File(getWebDocsDir(), ServerTranslation.translate(743));		
	}
	
	public static File getAdminGuidePage(){
		return new File(getWebDocsDir(), ServerTranslation.translate(744));		
	}
	
	public static File getLightWaitJsp(){
		return new File(getWebviewDir(), "wait.jsp");		
	}

	public static File getLightWebInfWebXml(){
		return new File(getWebviewWebInfDir(), "web.xml");		
	}

	public static File getLightHeaderPage(){
		try {
			// Before version 230 the header sits at the webview root; otherwise in its static dir.
			// Unlike welcome and footer, there is no separate 230 to 300 location.
			if (getVersionAsInt() < 230) {
				return new File(getWebviewDir(), "header.html");
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return new File(getLightStaticDir(), "header.html");		
	}
	
	public static List<File> getLightHeaderPages(){
        File directory = null;
        try {
            // Uses the same version split as getLightHeaderPage, so the single page it returns is
            // among the files listed here.
            if (getVersionAsInt() < 230) {
                directory = getWebviewDir();
            }
        } catch(Exception e) {
            logger.error(e, e);
        }
        if (directory == null) {
            directory = getLightStaticDir();
        }
		// listFiles returns null when the directory does not exist or is not a directory, so this
		// case is treated as an empty directory.
		File[] files = directory.listFiles();
		if (files == null) files = new File[0];
		List<File> returnFiles = new ArrayList<File>();
		for (File file : files) {
			// Substring match on the name, e.g. header.html, header_fr.html and oldheader.bak all
			// match; order follows listFiles, which is unspecified.
			if (file.getName().indexOf("header") != -1) {
				returnFiles.add(file);
			}
		}
		return returnFiles;
	}
	
	public static File getLightWelcomePage(){
		try {
			// Three tiers: below 230 the webview root, 230 to 300 WEB-INF/classes/static,
			// otherwise the public static dir, also used when the version can't be read.
			if (getVersionAsInt() < 230) {
				return new File(getWebviewDir(), "welcome.html");
			} 
			if (getVersionAsInt() < 301) {
				return new File(getLightWebInfStaticDir(), "welcome.html");
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return new File(getLightStaticDir(), "welcome.html");		
	}
	
	public static List<File> getLightWelcomePages(){
		File directory = null;
		try {
			// Mirrors the tiers of getLightWelcomePage so that the page it returns is among those
			// listed; matching is by the substring welcome in the name.
			if (getVersionAsInt() < 230) {
				directory = getWebviewDir();
			} else if (getVersionAsInt() < 301) {
				directory = getLightWebInfStaticDir();
			}
		} catch(Exception e) {
			logger.error(e, e);
		}
		if (directory == null){
			directory = getLightStaticDir();
		}
		File[] files = directory.listFiles();
		if (files == null) files = new File[0];
		List<File> returnFiles = new ArrayList<File>();
		for (File file : files) {
			if (file.getName().indexOf("welcome") != -1) {
				returnFiles.add(file);
			}
		}
		return returnFiles;
	}
	
	public static File getWebviewFooterPage(){
		try {
			if (getVersionAsInt() < 230) {
				return new File(getWebviewDir(), "footer.html");
			}
			if(getVersionAsInt() < 301)
				return new File(getLightWebInfStaticDir(), "footer.html");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return new File(getLightStaticDir(), "footer.html");
	}
	
	public static List<File> getWebviewFooterPages(){
		File directory = null;
		try {
			// Same three tiers as getWebviewFooterPage, falling back to the static dir when the
			// version lookup throws.
			if (getVersionAsInt() < 230) {
				directory = getWebviewDir();
			} else if (getVersionAsInt() < 301){
				directory = getLightWebInfStaticDir();
			}
		} catch(Exception e) {
			logger.error(e, e);
		}
		if (directory == null){
			directory = getLightStaticDir();
		}
		File[] files = directory.listFiles();
		if (files == null) files = new File[0];
		List<File> returnFiles = new ArrayList<File>();
		for (File file : files) {
			// Any file name containing "footer" anywhere matches. A missing directory gives an
			// empty list, as with the other page lists.
			if (file.getName().indexOf("footer") != -1) {
				returnFiles.add(file);
			}
		}
		return returnFiles;
	}
	
	public static URL getBindServerURL() throws Exception{		
		// The secure listener is preferred when both are enabled; the URL holds only scheme, bind
		// IP and port, with no path.
		if (secureSocketsEnabled()) {
			return getBindSecureURL(); 
		} else if (nonSecureSocketsEnabled()) {
			return getBindNonSecureURL();
		}
		throw new Exception(ServerTranslation.translate("all.sockets.disabled"));
	}

	public static URL getHostAddressServerURL() throws Exception{		
		if (secureSocketsEnabled()) {
			// Builds the same URL as getBindServerURL, inline, from the bind IP and the port of
			// the chosen listener.
			return new URL("https://"+getBindIP()+":"+getBindSecurePort());
		} else if (nonSecureSocketsEnabled()) {
			return new URL("http://"+getBindIP()+":"+getBindPort());
		}
		throw new Exception(ServerTranslation.translate("all.sockets.disabled"));
	}

	public static URL getBindNonSecureURL() throws Exception{
		if (nonSecureSocketsEnabled()) {
			return new URL("http://"+getBindIP()+":"+getBindPort());
		}
		// The message is the all-sockets-disabled text even when only the plain listener is off
		// and the secure one is up; getBindSecureURL behaves the same way.
		throw new Exception(ServerTranslation.translate("all.sockets.disabled"));
	}
	
	public static URL getBindSecureURL() throws Exception{		
		if (secureSocketsEnabled()) {
			return new URL("https://"+getBindIP()+":"+getBindSecurePort());
		}
		throw new Exception(ServerTranslation.translate("all.sockets.disabled"));
	}
	
	public static URL getBindServerNormalisedURL() throws Exception{
		return URLUtils.getNormalisedURL(getBindServerURL());
	}
	
	public static URL getHostAddressNormalisedURL() throws Exception{
		return URLUtils.getNormalisedURL(getHostAddressServerURL());
	}
	
	public static URL getCanonicalServerURL() throws Exception{		
		return new URL(getBindServerURL()+"/telnebex/index.jsp");
	}

	public static URL getBrowserURL(boolean frames) throws Exception{		
		return getBrowserURL(frames, getBindServerURL());	
	}

	public static URL getBrowserURL(boolean frames, URL server) throws Exception{		
		if(frames)
			return new URL(server+"/browser?FRAMES=true&url="+getServerObject());
		return new URL(server+"/browser?FRAMES=false&action=LIST&url="+getServerObject());
	}

	public static URL getWebviewURL() throws Exception{		
		return getWebviewURL(getBindServerURL());
	}
	
	public static URL getWebViewObjectURL(URL object) throws Exception {
	    // The object URL is UTF-8 encoded as the query value; the base ends in /webview/, so the
	    // query follows the slash.
	    return new URL(getWebviewURL()+"?object="+URLEncoder.encode(object.toString(), "UTF-8"));
	}
	
	public static URL getWebviewURL(URL server) throws Exception{		
		// The trailing slash lets the wait.jsp getters append the page name directly, giving
		// /webview/wait.jsp.
		return new URL(server+"/webview/");
	}

	public static URL getWebviewWaitURL() throws Exception{		
		return new URL(getWebviewURL()+"wait.jsp");
	}	

	public static URL getWebviewWaitURL(URL server) throws Exception{		
		return new URL(getWebviewURL(server)+"wait.jsp");
	}	

	public static URL getAdminURL() throws Exception{		
		return getAdminURL(getBindServerURL());
	}
			
	public static URL getAdminURL(URL server) throws SSLHandshakeException, Exception{	
		// Requires the server to be up, otherwise throws; the page name itself also passes through
		// translate.
		if(TelnebexAdmin.serverIsUp())
			return new URL(server+"/admin/"+ServerTranslation.translate("index.jsp"));
		throw new Exception(ServerTranslation.translate("server.not.running"));
	}

	public static URL getServerHomeURL() throws Exception{		
		return getServerHomeURL(getBindServerURL());
	}

	public static URL getServerHomeURL(URL server) throws Exception{
		return new URL(server+"/obj/cServerHome/ServerHome");
	}

	public static URL getServerObject() throws Exception{
		return getServerURL(getBindServerURL());
	}

	public static URL getServerURL(URL url) throws Exception{
		// String concatenation turns a null server name into the text null in the path.
		return new URL(url+"/obj/cServer/"+getServer());
	}

	public static URL getTelnebexHomePage() throws Exception{
		return new URL(getProperty(WEB_NESSTARHOME));
	}

	public static URL getServerHelpPage() throws Exception{
		return new URL(getProperty(WEB_SERVERHELP));
	}

	public static URL getConfigGuideURL() throws Exception{
		return getConfigGuideURL(getBindServerURL());		
	}
	
	public static URL getConfigGuideURL(URL server) throws Exception{
		return new URL(server+"/telnebex/docs/"+ServerTranslation.translate(746));		
	}

	public static URL getAdminGuideURL() throws Exception{
		return getAdminGuideURL(getBindServerURL());		
	}
	
	public static URL getAdminGuideURL(URL server) throws Exception{
		return new URL(server+"/telnebex/docs/"+ServerTranslation.translate(747));		
	}
	
	public static URL getActionRecorderURL() throws Exception{		
		return new URL(getBindServerURL()+"/telnebex/docs/"+ServerTranslation.translate(748));		
	}
	
	public static String getCatalogID(URL url){
		// Takes the text after the last slash; with no slash, lastIndexOf gives -1 and the whole
		// string is returned, and a trailing slash yields an empty id.
		String id = url.toString();
		int p = id.lastIndexOf("/");
		
		return id.substring(p+1);
	}
	
	public static String getDatasetID(String id){
		int p = id.lastIndexOf("/");
		
		return id.substring(p+1);
	}

	public static String getDatasetID(File src){
		String ddi = src.getName();
		// Cuts at the last dot, e.g. s1.xml gives s1 and s1_f2.NSDstat gives s1_f2. A name without
		// a dot makes p -1, and substring then throws StringIndexOutOfBoundsException.
		int p = ddi.lastIndexOf(".");
		
		return ddi.substring(0, p);
	}

	public static String getTranslationFallBackLanguage() {
		try{
			// Both a null property and any exception from the lookup give en; the property is read
			// twice.
			if(getProperty(TRANSLATION_FALLBACKLANGUAGE) == null)
				return "en";//TODO: implement a more general solution
			return getProperty(TRANSLATION_FALLBACKLANGUAGE);
		}catch (Exception e) {
			return "en";
		}
	}
	
	public static String getNotificationSignature(){	
		try{
			// An exception from the lookup becomes an empty string, while a null result is passed
			// through unchanged.
			return getProperty(NOTIFICATIONMAIL_SIGNATURE);
		}catch(Exception e){
			return "";
		}
	}
	
	public static String getJbossJRMPInvokerPort(){
		// These invoker ports are read by literal property keys rather than the named constants
		// used elsewhere.
		return getProperty("jboss.jrmpinvoker.port");
	}
	
	public static String getJbossPooledInvokerPort(){
		return getProperty("jboss.pooled.invoker.port");
	}
}
