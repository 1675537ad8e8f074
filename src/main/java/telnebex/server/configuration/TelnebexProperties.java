/*
 * Central static store of configuration key names and of property sets cached from several
 * properties files. Reads go through getProperty. It reloads the install-file set when that file's
 * modification time is newer than its last load, and it falls back to the server-file set for keys
 * the install set lacks. setProperty only changes in-memory values for keys one of those sets
 * already holds. updateProperties rewrites the install file from the merged keys, values, labels
 * and comments of the install and instdata files, then reloadProperties empties the cached sets so
 * the next read loads them again. Class loading runs Init, which registers the authenticator and
 * security provider and fills the simple-key list.
 */
package telnebex.server.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import telnebex.api.I18n;
import telnebex.api.Version;
import telnebex.api.utils.StringUtils;
import telnebex.server.admin.FileOp;
import telnebex.server.security.TelnebexAuthenticator;
import telnebex.server.security.SecurityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***********************************************************************
 **
 ** TelnebexProperties
 ** =====================
 ** Deals with all the Telnebex properties for access and setting.
 ** Takes care of the storage of the properties in the correct
 ** locations.
 **********************************************************************/

public class TelnebexProperties {

  /**
   * Value strings compared against stored settings: useSecurePort and usePort parse through
   * Boolean, which accepts "true" in any letter case, while getAlwaysPurgeWhenImportingServer
   * needs exactly "true".
   */
  public static String  PROPERTY_TRUE                            = "true";
  public static String  PROPERTY_FALSE                           = "false";
   public static String  SERVICE_AUTOMATIC                        = "automatic";
  public static String SERVICE_MANUAL = "manual";

  // The keys

  public static String SIGNATURE  = "signature";
  /**
   * Key names looked up in the cached sets; the text before the first dot is what getGroup
   * returns, e.g. "server" for this key.
   */
  public  static String SERVER_NAME           = "server.name";
  public static String SERVER_NONSECURESOCKETS = "server.nonsecuresockets";


  /**
   * Host strings rather than property keys.
   */
  public static String SERVER_IP_LOCALHOST              ="localhost";
  public static String SERVER_IP_127001              ="127.0.0.1";
  /**
   * Current bind-address key; getBindIP tries it before the older key on the next line.
   */
  public  static String SERVER_IP_BIND           = "jboss.bind.address";
  public static String SERVER_IP_BIND_OLD      	 = "server.ip.bind";
  public static String SERVER_PORT_BIND    	 = "server.port.bind";




  public static String SERVER_SECURESOCKETS = "server.securesockets";
  public static String SERVER_SSLPORT_BIND                       = "server.sslport.bind";




  public static String SERVER_DEBUG          		    = "server.debug";
  public static String SERVER_SYSTEM_USER_ID                     = "server.autodeployid";
  public static String SERVER_SYSTEM_USER_PASSWORD               = "server.autodeploypassword";
  public static String SERVER_NTSERVICES         		 = "server.ntservices";
  public  static String SERVER_NTSERVICEMODE            	 = "server.ntservicemode";
  public static String SERVER_NTSERVICENAME		                 = "server.ntservicename";
  public static String SERVER_TRANSACTION_TIMEOUT 		 = "server.transaction.timeout";
  public static String SERVER_STATENGINE_TIMEOUT 		     = "server.statengine.timeout";
  public static String SERVER_KEEPALIVE  		             = "server.keepalive";
  public  static String SERVER_DATADIRECTORY     		 = "server.datadirectory";
  public static String SERVER_HOME   		                 = "server.home";
  public  static String SERVER_CONTAINER         		 = "server.container";
  public static String SERVER_VERSION		                 = "server.version";

  public static String SECURITY_DATABASE = "security.database";

  public  static String ACU_ADMINUSER            		 = "acu.adminuser";
  public static String ACU_ADMINPASSWORD         		 = "acu.adminpassword";
  public  static String ACU_USERQUERY            		 = "acu.userquery";
  public static String ACU_USERPROJECTQUERY           	 = "acu.userprojectquery";
  public  static String ACU_PROJECTQUERY              	 = "acu.projectquery";

   public static String DATABASE_SEPARATE_SECURITY_DB             = "use.different.db.for.users";

  public static String DATABASE_JDBCDATABASE                     = "database.jdbcdatabase";
  public static String DATABASE_JDBCUSER                         = "database.jdbcuser";
  public  static String DATABASE_JDBCPASSWORD                    = "database.jdbcpassword";
  public  static String DATABASE_JDBCSECURITYDATABASE            = "database.jdbcsecuritydatabase";
  public  static String DATABASE_JDBCSECURITYUSER                = "database.jdbcsecurityuser";
  public static String DATABASE_JDBCSECURITYPASSWORD     = "database.jdbcsecuritypassword";
  /**
   * A port value, not a key name, unlike the DATABASE_PORT key below; getDatabasePort does not
   * fall back to it.
   */
  public static String DATABASE_DEFAULTPORT = "33306";
  public static String DATABASE_PORT                             = "database.port";


  public  static String DATABASE_JDBCURL                         = "database.jdbcurl";
  public static String DATABASE_JDBCSECURITYURL                  = "database.jdbcsecurityurl";
  public static String DATABASE_DRIVER 				 = "database.driver";
  /**
   * A database name value, not a key.
   */
  public static String DATABASE 			 		 = "mysql";

  public static String MARIADB_ROOTUSER  			 = "mariadb.rootuser";
  public  static String MARIADB_ROOTPASSWORD  			 = "mariadb.rootpassword";
  public  static String MARIADB_INTEGRATION  			 = "mariadb.integration";
  public static String MARIADB_NTSERVICEMODE		         = "mariadb.ntservicemode";
  public static String MARIADB_NTSERVICENAME		         = "mariadb.ntservicename";
  public static String MARIADB_KEYBUFFER 			 = "mariadb.keybuffer";
  public static String MARIADB_TABLECACHE 			 = "mariadb.tablecache";
  public  static String MARIADB_MAXPACKET            	 = "mariadb.maxpacket";
  public  static String MARIADB_HOME 			         = "mariadb.home";

  public  static String MAIL_FROM 			         = "mail.from";
  public static String MAIL_HOST  			         = "mail.host";
  public static String MAIL_TO   			         = "mail.to";

  public static String JBOSS_HOME                                = "jboss.home";
  public static String JBOSS_CONTAINER		                 = "jboss";

  public static String JBOSS_ACCESSLOGVALVE_DIRECTORY            = "jboss.accesslogvalve.directory";

  public static String ANT_HOME                                  = "ant.home";

  public static String JAVA_HEAP                      = "java.heap";

  public static String JAVA_PROFILING                            = "java.profiling";
  public  static String JAVA_HOME                		 = "java.home.dir";

  public static String JAVA_HTTPPROXYHOST         		 = "java.httpproxyhost";
  public static String JAVA_HTTPPROXYPORT         		 = "java.httpproxyport";
  public static String JAVA_SOCKSPROXYHOST        		 = "java.socksproxyhost";
  public  static String JAVA_SOCKSPROXYPORT      		 = "java.socksproxyport";

  public static String KEYTOOL        		 = "keytool";

  public static String WEB_INSTALLPROPS          		 = "web.installprops";
  public  static String WEB_NESSTARHOME          		 = "web.nesstarhome";
  public static String WEB_SERVERHELP            		 = "web.serverhelp";
  public static String WEB_DOWNLOADID            		 = "web.downloadid";
  public static String WEB_DOWNLOADPASSWORD      		 = "web.downloadpassword";

  public static String WEB_DDIDTD_101                       = "web.ddidtd.101";
  public static String WEB_DDIDTD_122                       = "web.ddidtd.122";
  public static String WEB_DDIDTD_13                 = "web.ddidtd.13";
  public static String WEB_DDIDTD_20                 = "web.ddidtd.20";


  public static String TRANSLATION_FALLBACKLANGUAGE              = "translation.fallbackLanguage";

  public static String SERVER_EMAILSUBSCRIPTION                  = "email.subscription";

  public static String NOTIFICATIONMAIL_SIGNATURE                = "email.subscription.signature";

  public static String TEMPLATE_PATH                		 = "template.path";


  public static final String JBOSS_JRMP_INVOKER_PORT 		=  "jboss.jrmpinvoker.port";
  public static final String JBOSS_POOLED_INVOKER_PORT 	    		=  "jboss.pooled.invoker.port";





  public static String HIDDENOBJECTSCATALOG =				 "HIDDENOBJECTSCATALOG";



  public static String ALWAYS_PURGE_WHEN_IMPORTING_SERVER        = "always.purge.when.importing.server";

  // Status

  public static boolean standAlone = false;

  // Are we in a run time install
  public static boolean isRunTime = (new File(System.getProperty("user.dir"),
					    "run.jar")).exists();

  private static Log logger                       = LogFactory.getLog(TelnebexProperties.class);

  /**
   * Modification times of the install and server files at their last successful load; both stay 0
   * until then.
   */
  public static long conTimestamp   = 0;
  public static long srvTimestamp   = 0;

  /**
   * Initialised to null; getDebugLevelLogging compares against it to detect a missing key.
   */
  public static String unknown = null;




  // The properties
  static Properties conproperties = new Properties();  // Installaton properties
  /**
   * Fallback set from the server properties file, consulted by getProperty only for keys missing
   * from conproperties.
   */
  static Properties srvproperties = new Properties();  // Telnebex server properties
  /**
   * Read once while empty and not cleared by reloadProperties, so later edits to the user file are
   * not picked up by this process.
   */
  static Properties usrproperties = new Properties();  // Serverhome specific user properties
  /**
   * Filtered views of the same instdata file, built lazily by getCustomProperties and
   * getMigrationProperties and emptied by reloadProperties.
   */
  static Properties cusproperties = new Properties();  // Installation specific user properties
  static Properties migproperties = new Properties();  // Installation specific migration properties



  /**
   * Keys reported by isSimple; filled by Init.
   */
  public static Vector<String> simples = new Vector<String>();

  static {

    // Runs once when the class loads, before any getter returns; Authenticator.setDefault replaces
    // the JVM-wide default authenticator.
    Init();

  }


/*****************************************************************************
 * Init
 * ----------
 * Set Properties  default values
 ****************************************************************************/

public static void Init()  {

  // Register the Telnebex authenticator with java

  Authenticator.setDefault(new TelnebexAuthenticator());

  // Register the Telnebex Security Provider
  SecurityProvider.remove();
  SecurityProvider.add();
      
  // Each Init call appends again, so a second call leaves duplicates; isSimple only checks
  // membership, so its answers are unchanged.
  simples.add(SIGNATURE);
  simples.add(SERVER_NAME);
  simples.add(SERVER_PORT_BIND);
  simples.add(SERVER_IP_BIND);
  simples.add(ACU_ADMINUSER);
  simples.add(ACU_ADMINPASSWORD);


}

/*****************************************************************************
 * Postinit
 * ----------
 * Perform post load initialisation
 ****************************************************************************/
private static void PostInit()  {
  // The fallback language comes from the merged install/server lookup, so an install-file value
  // overrides the server file.
  String language = getProperty(TRANSLATION_FALLBACKLANGUAGE);
  Locale locale   = null;
  if ((language != null) && (language.length() > 0)) {
    // Only the language part is set, so "de" yields a locale with no country; a missing or empty
    // value passes null as the fallback locale.
    locale = new Locale(language);
  }
  I18n.setSessionFallBackLocale(locale);
}
/*****************************************************************************
 * setStandAlone
 * ----------
 * Tell this to use the standalone templates for the property file
 ****************************************************************************/
public static void setStandAlone() {
  standAlone = true;
}

/*****************************************************************************
 * getVersion
 * ----------
 * Returns the server version
 ****************************************************************************/
public static String getVersion()  {
  return Version.getVersion();
}


/*****************************************************************************
 * getVersionAsInt
 * ----------
 * Returns the server version as an integer
 ****************************************************************************/
public static int getVersionAsInt() {
  return FileOp.getVersionAsInteger(getVersion());
}

/*****************************************************************************
 * getSignature
 * ----------
 * Returns the signature as defined in the properties
 ****************************************************************************/
public static String getSignature()  {
  return getProperty(SIGNATURE);
}

/*****************************************************************************
 * getServer
 * ----------
 * Returns the server name as defined in the properties
 ****************************************************************************/
public static String getServer()  {
  return getProperty(SERVER_NAME);
}

/*****************************************************************************
 * getBindIP
 * ----------
 * Returns the IP Address that the server should be bound onto
 ****************************************************************************/
public static String getBindIP() {
  // Tries the current key, then the older server.ip.bind key; when both are absent the method
  // returns null.
  String ip =  getProperty(SERVER_IP_BIND);
  if (ip == null) {
    ip =  getProperty(SERVER_IP_BIND_OLD);
  }


  if (ip == null) {
    return  getProperty(SERVER_IP_BIND);
  }

  return ip;

}


/*****************************************************************************
 * getBindPort
 * ----------
 * Returns the Port that the server should be bound onto
 ****************************************************************************/
public static String getBindPort()  {
    return getProperty(SERVER_PORT_BIND);
}

/*****************************************************************************
 * getBindSecurePort
 * ----------
 * Returns the secure Port that the server should be bound onto
 ****************************************************************************/
public static String getBindSecurePort()  {
  return getProperty(SERVER_SSLPORT_BIND);
}

/*****************************************************************************
 * useSecurePort
 * ----------
 * Returns true if secure port is in use
 ****************************************************************************/
public static boolean useSecurePort()  {
 String s = getProperty(SERVER_SECURESOCKETS);
 // new Boolean(s) is true only for "true" in any letter case; null or any other text gives false.
 return new Boolean(s).booleanValue();
}

/*****************************************************************************
 * usePort
 * ----------
 * Returns true if non secure port is in use
 ****************************************************************************/
public static boolean usePort()  {
 String s = getProperty(SERVER_NONSECURESOCKETS);
 return new Boolean(s).booleanValue();
}

/*****************************************************************************
 * getDatabasePort
 * ----------
 * Returns the Port that the database should be on
 ****************************************************************************/
public static String getDatabasePort()  {

    // Returns the stored string as is; DATABASE_DEFAULTPORT is not applied when the key is
    // missing.
    return getProperty(DATABASE_PORT);
}

/*****************************************************************************
 * getMaximumPort
 * ----------
 * Returns the maximum port allowed
 ****************************************************************************/
public static int getMaximumPort()  {
 // 65535 is the highest TCP/UDP port number.
 return 65535;
}

/*****************************************************************************
 * getSystemUserID
 * ----------
 * Returns the System User ID for Auto Deployment
 ****************************************************************************/
public static String getSystemUserID()  {
  String userID  = getProperty(SERVER_SYSTEM_USER_ID);
  // Missing and empty values both fall back to the fixed name "deployer".
  if ((userID == null) || (userID.equals(""))) {
    userID  = "deployer";
  }
  return userID;
}

/*****************************************************************************
 * getSystemUserPwd
 * ----------
 * Returns the System User Password for Auto Deployment
 ****************************************************************************/
public static String getSystemUserPwd()  {

  String userPwd  = getProperty(SERVER_SYSTEM_USER_PASSWORD);
  // Falls back to the ACU admin password when unset or empty; the result is null only if both are
  // missing.
  if ((userPwd == null) || (userPwd.equals(""))) {
   userPwd  = getProperty(ACU_ADMINPASSWORD);
  }
  return userPwd;
}



/*****************************************************************************
 * getWebDownloadID
 * ----------
 * The download ID for auto downloading files from Telnebex
 ****************************************************************************/
public static String getWebDownloadID()  {
  return getProperty(WEB_DOWNLOADID);
}

/*****************************************************************************
 * getWebDownloadPwd
 * ----------
 * The download password for auto downloading files from Telnebex
 ****************************************************************************/
public static String getWebDownloadPwd()  {
  return getProperty(WEB_DOWNLOADPASSWORD);
}

/*****************************************************************************
 * getSecuritySource
 * ----------
 * Get the security source where users,projects and user_projects are stored
 *****************************************************************************/
public static String getSecuritySource()  {
  // This key has no constant above, so renaming it means changing the literal here.
  return getProperty("database.securitysource");
}


/*****************************************************************************
 * getUserQuery
 * ----------
 * Returns the user query statement to use on the security source
 ****************************************************************************/
public static String getUserQuery()  {
  return getProperty(ACU_USERQUERY);
}

/*****************************************************************************
 * getUserProjectQuery
 * ----------
 * Returns the user Project query statement to use on the security source
 ****************************************************************************/
public static String getUserProjectQuery()  {
  return getProperty(ACU_USERPROJECTQUERY);
}

/*****************************************************************************
 * getProjectQuery
 * ----------
 * Returns the project query statement to use on the security source
 ****************************************************************************/
public static String getProjectQuery()  {
  return getProperty(ACU_PROJECTQUERY);
}

/*****************************************************************************
 * getJdbcDataSource
 * ----------
 * Get the JDBC Data Source
 ****************************************************************************/
public static String getJdbcDataSource()  {
  // Like getSecuritySource, the key is a literal with no matching constant.
  return getProperty("database.jdbcdatasource");
}

/*****************************************************************************
 * getDebugLevelLogging
 * ---------------------------------------------
 * Returns the debug logging setting, forced on when the remote debugging
 * marker exists
 ****************************************************************************/
public static String getDebugLevelLogging()  {
  String debug =  getProperty(SERVER_DEBUG);
  // unknown is null, so this is a null check: a missing key turns debug logging on without
  // consulting the marker file.
  if (debug == unknown) {
    return PROPERTY_TRUE;
  }
  // With the key present, an existing marker file forces "true" whatever the stored value;
  // otherwise the stored text is returned unchanged.
  if (TelnebexConfig.getRemoteDebuggingModeMarker().exists()) {
   debug = PROPERTY_TRUE;
  }
  return debug;

}

/*****************************************************************************
 * isSimple
 * ----------
 * Returns true if the property passed in should be specified as a simple property
 ****************************************************************************/
public static boolean isSimple(String property) {
  // Matching is exact and case-sensitive against the keys added in Init.
  return simples.contains(property);

}

/*****************************************************************************
 * getGroup
 * ----------
 * Returns the group name for a property
 ****************************************************************************/
public static String getGroup(String property) {
  // Example: "server.port.bind" gives "server", "signature" has no dot and comes back whole, and a
  // null argument throws NullPointerException.
  int pos = property.indexOf(".");
  if (pos >= 0) {
    return property.substring(0, pos);
  }
  return property;

}


/*******************************************************************************
 * getProperty
 * ---------------------------------------------
 * @param   String  property  The name of the property
 * @return  String            The value of the property
 *******************************************************************************
 */
public static String getProperty (String property) {

  // See if the cached propeties are up to date
  loadConfigProperties();

  // Install-file values win: the server file is read only when the key is missing from the install
  // set, so a key in both files reports the install value.
  String prop   = conproperties.getProperty(property);
  if (prop == null)  {
    loadServerProperties();
    // Null when neither file defines the key.
    prop   =srvproperties.getProperty(property);
    return prop;
  }
  return prop;

}

/*******************************************************************************
 * getDefaultProperty
 * ---------------------------------------------
 * @param   String  property  The name of the property
 * @return  String            The value of the property
 *******************************************************************************
 */
public static String getDefaultProperty (String property) {


  // Skips the install set entirely, giving the server-file value even when the install file
  // overrides it.
  loadServerProperties();
  return srvproperties.getProperty(property);

}

/*******************************************************************************
 * setProperty
 * ---------------------------------------------
 * @param   String  property  The name of the property
 * @param   String  value     The value to set
 *******************************************************************************
 */
public static void setProperty (String property, String value)  {

  // Changes only the in-memory set that already holds the key. Nothing is written to disk, and a
  // key found in neither set is dropped without notice.
  loadConfigProperties();
  String prop   = conproperties.getProperty(property);
  if (prop == null)  {
    loadServerProperties();
    prop = srvproperties.getProperty(property);
    if (prop == null) {
     return;
    }
    // The edit is lost once the server file's modification time passes srvTimestamp, because the
    // loader then starts a fresh set from the file.
    srvproperties.setProperty(property, value);

  }
  else {
    conproperties.setProperty(property, value);

  }

  }

/*******************************************************************************
 * loadConfigProperties
 * ---------------------------------------------
 *******************************************************************************
 */
private static void loadConfigProperties()  {

  // See if our properties are stale and recalculate if necessary

  if (TelnebexConfig.getInstallPropertiesFile().lastModified() > conTimestamp) {
    // A newer file time discards the cached set, e.g. file time 2000 against a stored 1500. A
    // missing file reports lastModified 0, so it never triggers this.
    conproperties = new Properties();
  }

  // Loading also happens whenever the set is empty, which covers first use and the clearing done
  // by reloadProperties.
  if (conproperties.isEmpty() && TelnebexConfig.getInstallPropertiesFile().exists())  {
    logger.debug( "Loading: " + TelnebexConfig.getInstallPropertiesFile() );
    try   {
      FileInputStream in = new FileInputStream(TelnebexConfig.getInstallPropertiesFile());
      try {
        conproperties.load(in);
      }
      finally {
        in.close();
      }
      // Recorded only after a successful load, so after an IOException the next call tries again.
      conTimestamp =  TelnebexConfig.getInstallPropertiesFile().lastModified();

    if (conproperties.isEmpty()) {
      logger.debug( "Error accessing properties from properties file: " +
	                TelnebexConfig.getInstallPropertiesFile() );
    }
   }
   catch (IOException e) {
      logger.debug( "Error accessing properties file");
      logger.error(e,e);
    }
    // Runs after each load attempt. On success conTimestamp is already recorded, so the
    // getProperty call inside PostInit finds the cache current and does not load again.
    PostInit();

  }
}

 /*******************************************************************************
  * loadServerProperties
  * ---------------------------------------------
  *******************************************************************************
  */
 private static void loadServerProperties()  {

   // See if our properties are stale and recalculate if necessary

   if (TelnebexConfig.getServerPropertiesFile().lastModified() > srvTimestamp) {
    // Same staleness rule as the install set, tracked by srvTimestamp; no PostInit step follows
    // this load.
    srvproperties = new Properties();
   }

   if (srvproperties.isEmpty() && TelnebexConfig.getServerPropertiesFile().exists())  {
    logger.debug( "Loading: " + TelnebexConfig.getServerPropertiesFile() );
    try   {
     FileInputStream in = new FileInputStream(TelnebexConfig.getServerPropertiesFile());
     try {
       srvproperties.load(in);
     }
     finally {
       in.close();
     }
     // Taken after the stream is closed, so the stored time matches the file that was just read.
     srvTimestamp =  TelnebexConfig.getServerPropertiesFile().lastModified();

    if (srvproperties.isEmpty()) {
      logger.debug( "Error accessing properties from properties file: " +
	            TelnebexConfig.getServerPropertiesFile() );
    }
   }
   catch (IOException e) {
      logger.debug( "Error accessing properties file");
      logger.error(e,e);
    }

   }
 }









  /*******************************************************************************
  * setServerHome
  * ---------------------------------------------
  *******************************************************************************
  */
public static void setServerHome (String home)  {

  // Only the in-memory user set changes and the file is not written. Because loadUserProperties
  // reads the file only while the set is empty, calling this first keeps the user file from ever
  // being merged in.
  usrproperties.setProperty(SERVER_HOME, home);

}

/*****************************************************************************
 * getServerHome
 * ---------------------------------------------
 * Get the server home directory as a File
 ****************************************************************************/
public static File getServerHome() {

  loadUserProperties();
  String serverHome  = usrproperties.getProperty(SERVER_HOME);
  // Without the key, the current working directory is used.
  if (null == serverHome) {
    return new File(".");  // Assume if no property, must be in base dir
  }
  return new File(serverHome);
}

/*******************************************************************************
 * isLocalServerHome
 * ---------------------------------------------
 * Returns true if we are execting from the server home directory
 *******************************************************************************
 */
public static boolean isLocalServerHome(File home) {

  Properties props = new Properties();

  try
  {
    // Reads home/config/telnebex.properties directly, bypassing every cached set.
    FileInputStream in = new FileInputStream(new File(home, "config"+File.separator+"telnebex.properties"));
    props.load(in);
    in.close();
  }
  catch (Exception e) {
    // Any failure, including a missing config file, counts as not the home.
    return false;
  }

  if (props.getProperty(SERVER_HOME) == null)  {
    return false;
  }
  // File.equals compares abstract paths, not resolved ones, so a relative home never matches an
  // absolute path stored in the file.
  if (home.equals(new File(props.getProperty(SERVER_HOME)))) {
    return true;
  }
  return false;
}

/***************************************************************************
 * loadUserProperties
 * ---------------------------------------------
 ***************************************************************************
 */
private static void loadUserProperties() {
 // Load up the user properties from the users properties file
     if (usrproperties.isEmpty() && TelnebexConfig.getUserPropertiesFile().exists()) {

       // No timestamp check here: once non-empty, the set keeps its contents, and only
       // setServerHome adds to it.
       logger.debug( "Loading: " +TelnebexConfig.getUserPropertiesFile() );

       try {
         FileInputStream in = new FileInputStream(TelnebexConfig.getUserPropertiesFile());
         try {
           usrproperties.load(in);
         }
         finally {
           in.close();
         }
         if (usrproperties.isEmpty()) {
           logger.debug("Error accessing properties from properties file: " +
                        TelnebexConfig.getUserPropertiesFile() );
         }
      }
      catch (IOException e) {
          logger.debug( "Error accessing properties file");
          logger.error(e,e);
        }
      }
 }

 /***************************************************************************
  * loadCustomProperties
  * ---------------------------------------------
  *******************************************************************************
  */
  private static void loadCustomProperties()  {
  // Load up the custom properties from the custom properties file
     if (cusproperties.isEmpty() && TelnebexConfig.getInstdataPropertiesFile().exists())  {

       // Loaded only while the set is empty; reloadProperties empties it again.
       logger.debug( "Loading: " +TelnebexConfig.getInstdataPropertiesFile() );

       try {
         FileInputStream in = new FileInputStream(TelnebexConfig.getInstdataPropertiesFile());
         cusproperties.load(in);
         in.close();
         if (cusproperties.isEmpty()) {
            logger.debug("Error accessing properties from properties file: " +
                         TelnebexConfig.getInstdataPropertiesFile() );
          }
          else
         {
            // A second copy from the same file drives the loop, so keys can be removed from
            // cusproperties without disturbing the enumeration.
            Properties properties = new Properties();
            in                    = new FileInputStream(TelnebexConfig.getInstdataPropertiesFile());
            properties.load(in);
            in.close();

          Enumeration<?> enume = properties.propertyNames();

           while (enume.hasMoreElements()) {
            String property = (String) enume.nextElement();
           // Drops label and comment entries and values that still hold placeholders, e.g.
           // "server.name.label" goes, as does any key whose value starts with "@server.home@" or
           // is exactly "@localhost@".
           if ((property.endsWith(".label") ||
               (property.endsWith(".comment")) ||
                       (cusproperties.getProperty(property).startsWith("@server.home@") ||
                       (cusproperties.getProperty(property).equals("@localhost@")))) ) {
              cusproperties.remove(property);
            }
          }
        }
      }
      catch (IOException e) {
        logger.debug("Error accessing properties file");
        logger.error(e,e);
      }
   }
  }




/*******************************************************************************
 * loadMigrationProperties
 * ---------------------------------------------
 *******************************************************************************
 */
private static void loadMigrationProperties(boolean isMariaDBIntegrated)  {
 // Load up the migration properties from the custom properties file
    if (migproperties.isEmpty() && TelnebexConfig.getInstdataPropertiesFile().exists())  {

      // Same lazy, load-once rule as the custom set, reading the same instdata file.
      logger.debug( "Loading: " +TelnebexConfig.getInstdataPropertiesFile() );

      try {
        FileInputStream in = new FileInputStream(TelnebexConfig.getInstdataPropertiesFile());
        migproperties.load(in);
        in.close();
        if (migproperties.isEmpty()) {
           logger.debug("Error accessing properties from properties file: " +
                        TelnebexConfig.getInstdataPropertiesFile() );
         }
         else
        {
           // Separate copy for enumeration, as in loadCustomProperties.
           Properties properties = new Properties();
           in                    = new FileInputStream(TelnebexConfig.getInstdataPropertiesFile());
           properties.load(in);
           in.close();

         Enumeration<?> enume = properties.propertyNames();

          while (enume.hasMoreElements()) {
           String property = (String) enume.nextElement();
          // Beyond the label, comment and @server.home@ rules, this also removes several keys.
          // Those are server.name in any letter case, any key ending in "port" (which covers
          // "port.bind" and "database.port"), and keys ending ".ntservicename". database.jdbc*
          // keys go only when isMariaDBIntegrated is true. "@localhost@" values are kept here.
          if ((property.endsWith(".label") ||
              (property.endsWith(".comment")) ||
                      (migproperties.getProperty(property).startsWith("@server.home@") ||
                       (property.equalsIgnoreCase(TelnebexProperties.SERVER_NAME)) ||
                       (property.endsWith(("port"))) ||
                       (property.endsWith(("port.bind"))) ||
                       (property.endsWith(".ntservicename"))) ||
                          ((property.startsWith("database.jdbc") )&& (isMariaDBIntegrated)) )) {
             migproperties.remove(property);
           }

        }
       }


     }
     catch (IOException e) {
       logger.debug("Error accessing properties file");
       logger.error(e,e);
     }
  }
 }


/**************************************************************************
 * reloadProperties
 * ---------------------------------------------
 * Reload the properties to ensure correct config
 **************************************************************************/
 public static void reloadProperties() {

   // usrproperties is left as is, so the user file is not reread.
   conproperties = new Properties();
   srvproperties = new Properties();
   cusproperties = new Properties();
   migproperties = new Properties();
   // The lookup forces the install file to load, and the server file when the key is not in the
   // install set. It also reruns PostInit.
   getProperty(SERVER_VERSION);
 }


/**************************************************************************
 * updateProperties
 * ---------------------------------------------
 * Allow someone to update the properties file if the format has changed.
 **************************************************************************/
 public static void updateProperties() throws Exception {
   // Four parallel lists: index n in each holds one key, its value, its label and its comment, in
   // first-seen order.
   Vector<String> propertyText = new Vector<String>();
   Vector<String> labelText    = new Vector<String>();
   Vector<String> fieldText    = new Vector<String>();
   Vector<String> commentText  = new Vector<String>();

   // The install file goes first, so its order and values win; instdata keys already seen are
   // skipped and new ones are appended after.
   loadProperties(TelnebexConfig.getInstallPropertiesFile(), propertyText, labelText, fieldText, commentText, false);
   loadProperties(TelnebexConfig.getInstdataPropertiesFile(), propertyText, labelText, fieldText, commentText, false);
   // Overwrites the install file with the merged list, then reloads every cached set. A file that
   // can't be read stops the update before anything is written.
   saveProperties(propertyText, labelText, fieldText, commentText, TelnebexConfig.getInstallPropertiesFile());
 }


/**
 * Appends the keys of one file to the four lists in file order, skipping keys already present, and
 * rethrows any read error after logging it.
 */
private static void loadProperties(File properties, Vector<String> propertyText, Vector<String> labelText, Vector<String> fieldText, Vector<String> commentText, boolean updateValue) throws Exception {

    int     pos;
    String  line;
    String  property = "";
  try{
    // The file is read twice: Properties.load gives unescaped values, labels and comments, while
    // the RandomAccessFile pass keeps the file's key order, which Properties does not.
    RandomAccessFile raf = new RandomAccessFile(properties, "r");
    try {
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(properties);
    try {
      props.load(in);
    }
    finally {
      in.close();
    }

      while ((line = raf.readLine()) != null)  {    // Read a line
      line = line.trim();
      // Only lines starting with # after trimming are skipped; a line needs an '=' after its first
      // character, so keys written with ':' or whitespace separators never reach the lists.
      if (line.indexOf("#") != 0)  {
        pos = line.indexOf("=");
        if (pos > 0)  {
          property  = line.substring(0, pos).trim();
          // Keys containing ".label" or ".comment" are metadata of another key and are looked up
          // below instead. For "server.port.bind=8080" the label comes from
          // "server.port.bind.label", or is null when absent.
          if ((property.indexOf(".label") < 0) && (property.indexOf(".comment") < 0) && (!propertyText.contains(property))) {
             propertyText.add(property);
             if (updateValue) {
               // With updateValue set, the current cached value replaces the file's own;
               // updateProperties passes false.
               fieldText.add(getProperty(property));
             }
             else {
                 fieldText.add(props.getProperty(property));
             }
             labelText.add(props.getProperty(property+".label"));
             commentText.add(props.getProperty(property+".comment"));
           }
        }
      }
    }
    }
    finally {
      raf.close();
    }
  }
  catch (Exception e) {
    logger.error(e, e);
    throw e;
  }

}

/**
 * Rewrites the whole file from the parallel lists, so anything outside them, such as comment
 * lines, is not kept.
 */
private static void saveProperties(Vector<String> propertyText, Vector<String> labelText, Vector<String> fieldText, Vector<String> commentText, File file) throws Exception {
  StringBuffer properties = new StringBuffer();
  try {
    // Each key becomes three lines and a blank line: key=value, key.label=..., key.comment=....
    // Backslashes are doubled so Properties.load reads back the original, e.g. C:\data is written
    // as C:\\data.
    for (int n = 0 ; n < labelText.size() ; n++ ) {
      properties.append(propertyText.elementAt(n) + "=" + StringUtils.replace(fieldText.elementAt(n), "\\", "\\\\")+"\n"+
                        propertyText.elementAt(n)+".label=" + StringUtils.replace(labelText.elementAt(n),"\\","\\\\")+"\n"+
                        propertyText.elementAt(n)+".comment="+ StringUtils.replace(commentText.elementAt(n),"\\","\\\\")+"\n"+"\n");
    }
    FileOp.writeFile(file, properties.toString());
  }
  catch (Exception e) {
    // Write errors are logged, not rethrown, and reloadProperties below runs either way, so the
    // caches reload from whatever is on disk.
    logger.error(e,e);
  }
  reloadProperties();

}


public static Properties getMigrationProperties(boolean mariaDBIsIntegrated) {
  if (migproperties.isEmpty()) {
    // The flag matters only while the set is empty; a later call with a different flag gets the
    // set filtered by the earlier one until reloadProperties clears it.
    loadMigrationProperties(mariaDBIsIntegrated);
  }
  // The cached object itself is returned, so a caller that changes it changes what later callers
  // see.
  return  migproperties;
}

public static Properties getCustomProperties() {
  if (cusproperties.isEmpty()) {
    loadCustomProperties();
  }
  // Shared cached object, as with getMigrationProperties.
  return  cusproperties;
}


public static String getProperties() {

  StringBuffer props              = new StringBuffer();
  String       property;
  // Formats conproperties as currently cached, without loading it first, and omits .label and
  // .comment keys.
  Vector<String> sorted           = sortProperties(conproperties);

  for (int x=0; x<sorted.size(); x++){
    property  = sorted.elementAt(x);
    // Values are wrapped in double quotes without escaping, and no newline follows the last entry,
    // e.g. two keys give a="1", a newline, then b="2".
    props.append(property + "=\"" + conproperties.getProperty(property) + "\"");
    if (x < sorted.size()-1) props.append("\n");
  }


   return props.toString();

}


public static Vector<String> sortProperties(Properties properties) {
  StringBuffer props   = new StringBuffer();

  Vector<String> sorted;
  sorted                = new Vector<String>();
  Enumeration<?> enume  = properties.propertyNames();

  while (enume.hasMoreElements()) {
    String property = (String) enume.nextElement();
    if ((!property.endsWith(".label")) &&
        (!property.endsWith(".comment")))  {
      sorted.add(property);
    }
  }

  // Natural String order, so uppercase keys such as HIDDENOBJECTSCATALOG sort before lowercase
  // ones.
  Collections.sort(sorted);

  return sorted;
}


public static boolean getAlwaysPurgeWhenImportingServer()  {

  // Only exactly lowercase "true" counts; "TRUE", a missing key or any other text gives false.
  return "true".equals(getProperty(ALWAYS_PURGE_WHEN_IMPORTING_SERVER));
}

}
