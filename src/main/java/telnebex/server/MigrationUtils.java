package telnebex.server;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;

import javax.naming.NamingException;

import telnebex.api.utils.FileUtils;
import telnebex.ejbean.EJBHomeFactory;
import telnebex.ejbean.acu.RoleLocalHome;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.common.EGMSResourceLocalHome;
import telnebex.ejbean.common.ServerLocal;
import telnebex.ejbean.common.ServerLocalHome;
import telnebex.ejbean.common.StatementLocalHome;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.CatalogLocalHome;
import telnebex.ejbean.faster.CategoryStatisticLocalHome;
import telnebex.ejbean.faster.CubeLocalHome;
import telnebex.ejbean.faster.DatafileLocalHome;
import telnebex.ejbean.faster.DimensionLocalHome;
import telnebex.ejbean.faster.MeasureLocalHome;
import telnebex.ejbean.faster.SectionLocalHome;
import telnebex.ejbean.faster.StudyLocalHome;
import telnebex.ejbean.faster.VariableLocalHome;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a utility class that keeps all generic helper methods for the migration
 */
public class MigrationUtils {

  private static Log logger = LogFactory.getLog(MigrationUtils.class);

  /**
   * One generator is shared by every call to getRandomString.
   */
  private static SecureRandom random = new SecureRandom();

  /**
   * Generates a random string from 64 random bits, written in base 32
   *
   * @return the string
   */
  public static String getRandomString() {
    // The BigInteger is uniform in [0, 2^64) and never negative. In base 32 it takes at most 13
    // digits from 0-9 and a-v. Leading zeros are dropped, so the length varies: the value 32 gives
    // "10".
    return new BigInteger(64, random).toString(32);
  }

  public static StatementLocalHome getStatementHome() throws NamingException {
    EJBHomeFactory homeFactory = EJBHomeFactory.getInstance();
    return (StatementLocalHome) homeFactory.getLocalHome("java:/comp/env/ejb/cStatement");
  }

  public static CatalogLocalHome getCatalogLocalHome() throws NamingException {
    EJBHomeFactory homeFactory = EJBHomeFactory.getInstance();
    return (CatalogLocalHome) homeFactory.getLocalHome("java:/comp/env/ejb/fCatalog");
  }

  public static EGMSResourceLocalHome getEGMSResourceLocalHome() throws NamingException {
    EJBHomeFactory homeFactory = EJBHomeFactory.getInstance();
    return (EGMSResourceLocalHome) homeFactory.getLocalHome("java:/comp/env/ejb/cEGMSResource");
  }


  public static StudyLocalHome getStudyHome() throws NamingException {
    return (StudyLocalHome) getLocalHome("java:/comp/env/ejb/fStudy");
  }

  public static VariableLocalHome getVariableHome() throws NamingException {
    return (VariableLocalHome) getLocalHome("java:/comp/env/ejb/fVariable");
  }

  public static EGMSResourceLocalHome getEGMSResourceHome() throws NamingException {
    return (EGMSResourceLocalHome) getLocalHome("java:/comp/env/ejb/cEGMSResource");
  }

  public static DatafileLocalHome getDatafileHome() throws NamingException {
    return (DatafileLocalHome) getLocalHome("java:/comp/env/ejb/fDatafile");
  }

  public static SectionLocalHome getSectionHome() throws NamingException {
    return (SectionLocalHome) getLocalHome("java:/comp/env/ejb/fSection");
  }

  public static RoleLocalHome getRoleLocalHome() throws NamingException {
    return (RoleLocalHome) getLocalHome("java:/comp/env/ejb/aRole");
  }

  public static CategoryStatisticLocalHome getCategoryStatisticHome() throws NamingException {
    return (CategoryStatisticLocalHome) getLocalHome("java:/comp/env/ejb/fCategoryStatistic");
  }

  public static DimensionLocalHome getDimensionHome() throws NamingException {
    return (DimensionLocalHome) getLocalHome("java:/comp/env/ejb/fDimension");
  }

  public static MeasureLocalHome getMeasureHome() throws NamingException {
    return (MeasureLocalHome) getLocalHome("java:/comp/env/ejb/fMeasure");
  }

  public static CubeLocalHome getCubeHome() throws NamingException {
    return (CubeLocalHome) getLocalHome("java:/comp/env/ejb/fCube");
  }

  /**
   * Shared JNDI lookup behind the typed getters. A caller cast to the wrong home type fails with
   * ClassCastException.
   */
  public static Object getLocalHome(String beanJNDI) throws NamingException {
    return EJBHomeFactory.getInstance().getLocalHome(beanJNDI);    
  }  

  /**
   * Cancellation is signalled by a plain Exception, so callers can tell it apart only by the
   * "USER_CANCELED" message.
   */
  public static void checkIfUserCanceled(MigrationStatusFromServer migrationStatus) throws Exception {
    if (migrationStatus.userHasCanceled()) {
      throw new Exception("USER_CANCELED");
    }
  }

  /**
   * Runs each check in turn and returns false at the first one that fails. It returns true only
   * when all checks pass.
   */
  public static boolean serverIsEmpty() throws Exception {
    logger.debug("serverIsEmpty(). Running tests.");
    // Check whether the only catalog in this server is the root catalog
    ServerLocalHome serverHome = (ServerLocalHome) getLocalHome("java:/comp/env/ejb/cServer");
    // Only the first server bean is inspected. If no server bean exists, the [0] index throws.
    ServerLocal server = (ServerLocal) serverHome.findAll().toArray()[0];
    Collection<CatalogLocal> catalogs = server.getCatalogs();
    if (catalogs.size() != 1) {
      logger.warn("serverIsEmpty(). There are more than one catalog present. The server is not empty.");
      return false;
    }
    logger.debug("serverIsEmpty(). Only one catalog present. OK");
    // The size check above guarantees exactly one catalog here.
    CatalogLocal catalog = catalogs.iterator().next();
    logger.debug("serverIsEmpty(). Got first catalog");
    // Check whether first and only catalog is a root
    if (!catalog.getId().equals(TelnebexProperties.getServer())) {
      logger.warn("serverIsEmpty(). The root catalog id is not equal to TelnebexProperties.getServer()");
      return false; // the one and only catalog isn't a root catalog
    }
    // Check whether the one and only catalog have any datasets
    if (catalog.getDatasets().size() > 0) {
      logger.warn("serverIsEmpty(). There are datasets present. The server is not empty.");
      return false; // the catalog has datasets
    }
    logger.debug("serverIsEmpty(). No datasets found. OK");

    // Check whether there are any EGMS resoureces
    EGMSResourceLocalHome egmsResourceHome = MigrationUtils.getEGMSResourceHome();
    Collection<EGMSResourceLocal> egmsResources = egmsResourceHome.findAll();
    if (egmsResources.size() > 0) {
      logger.warn("serverIsEmpty(). There are EGMS resources present. The server is not empty.");
      return false;
    }
    logger.debug("serverIsEmpty(). No EGMS Resources fund. OK");

    // Check if there are scheduled objects
    File scheduleDir = new File(TelnebexConfig.getServerHome() + "/data/scheduledPackages/");
    // listFiles returns null when the directory is missing or not a directory. That case counts as
    // no scheduled objects.
    File[] files = scheduleDir.listFiles();
    if (files != null && files.length > 0) {
      logger.warn("serverIsEmpty(). There are scheduled objects present. The server is not empty.");
      return false;
    }
    logger.debug("serverIsEmpty(). No scheduled objects found. OK");


    // Check statement table for entries
    if (!statementTableIsFresh()) {
      logger.warn("serverIsEmpty(). There statement table is not fresh. The server is not empty.");
      return false;
    }

    logger.debug("serverIsEmpty(). The statement table is fresh. OK");

    // Check contents of the data directory
    if (!dataDirIsFresh()) {
      logger.warn("serverIsEmpty(). The data catalog is not fresh. The server is not empty.");
      return false;
    }

    logger.debug("serverIsEmpty(). The data catalog is fresh. OK");

    logger.info("serverIsEmpty(). All tests passed. The server is considered empty.");
    return true;
  }


  /**
   * Any failure to read the statement table counts as not fresh, which makes serverIsEmpty return
   * false.
   */
  private static boolean statementTableIsFresh() {
    Collection statements = null;
    try {
      statements = MigrationUtils.getStatementHome().findAll();
    } catch (Exception e) {
      return false;
    }

    return statements.isEmpty();
  }

  private static boolean dataDirIsFresh() {
    File dataDir = TelnebexConfig.getDataDir();
    // Every entry must be on the allowed list; one unknown entry makes the directory not fresh. An
    // empty directory is fresh.
    File[] files = dataDir.listFiles();
    if (files == null) {
      // A missing or unreadable directory cannot be checked, so it counts as not fresh.
      return false;
    }
    for (File file : files) {
      if (!isFreshDataCatalogFile(file)) {
        return false;
      }
    }
    return true;
  }

  /**
   * bundles, recycle, resource and schedule pass only as empty directories. index, rollbacks and
   * sample pass as directories with any content. The listed dtd files and readme.txt pass by name
   * alone, whatever their type.
   */
  private static boolean isFreshDataCatalogFile(File file) {
    String name = file.getName();
    if (name.equals("bundles") && file.isDirectory() && file.list().length == 0) {
      return true;
    } else if (name.equals("index") && file.isDirectory()) {
      return true;
    } else if (name.equals("recycle") && file.isDirectory() && file.list().length == 0) {
      return true;
    } else if (name.equals("resource") && file.isDirectory() && file.list().length == 0) {
      return true;
    } else if (name.equals("schedule") && file.isDirectory() && file.list().length == 0) {
      return true;
    } else if (name.equals("rollbacks") && file.isDirectory()) {
      return true;
    } else if (name.equals("sample") && file.isDirectory()) {
      return true;
    } else if (name.equals("codebook-1.01.dtd")) {
      return true;
    } else if (name.equals("codebook-1.2.2.dtd")) {
      return true;
    } else if (name.equals("codebook-1.3.dtd")) {
      return true;
    } else if (name.equals("codebook-2.0.dtd")) {
      return true;
    } else if (name.equals("readme.txt")) {
      return true;
    }
    return false;
  }

  /**
   * Reads the whole file as UTF-8 and writes it back to the same path in UTF-8.
   */
  public static void replaceUnderscoresInStudyIds(File structureRdfFile) throws Exception {
    // Get the content of the RDF file 
    char[] structureRdfText = FileUtils.textFileToString(structureRdfFile.getPath(), "UTF-8").toCharArray();
    // Replace the underscore:
    replaceUnderscoresInStudyIds(structureRdfText);
    // Write it to disk again
    structureRdfFile.delete();
    String strText = new String(structureRdfText);
    FileUtils.writeAll(structureRdfFile, strText, "UTF-8");

  }

  /**
   * Edits the array in place, one char for one, so its length never changes. The detector sees
   * each char before the check, so its state already includes the current char.
   */
  private static void replaceUnderscoresInStudyIds(char[] structureRdfText) {
    StudyIdDetector studyIdDetector = new StudyIdDetector();
    for (int i = 0; i < structureRdfText.length; i++) {
      studyIdDetector.processNextChar(structureRdfText[i]);
      if (studyIdDetector.studyIdDetected() && structureRdfText[i] == '_') {
        structureRdfText[i] = '!';
      }
    }
  }

  /**
   * An ampersand is kept when followed by an optional '#', 2 to 7 letters or digits and ';'. For
   * example, "&amp;" and "&#169;" stay as they are, "A & B" becomes "A &amp; B", and "&a;" becomes
   * "&amp;a;".
   */
  public static String escapeAmpersands(String rdf) {
    // Assuming an ampersand is a xml entity if it starts with '&#' or the longest entity name is seven chars long
    return rdf.replaceAll("&(?!#?[a-zA-Z0-9]{2,7};)", "&amp;");
  }

  /**
   * Every '<' and '>' is escaped, including ones in markup, so this suits text content only. A
   * later escapeAmpersands call leaves the "&lt;" and "&gt;" made here unchanged, since they match
   * its entity pattern.
   */
  public static String escapeGtLt(String rdf) {
    // Escapes the '<' and '>' characters as xml entities
    return rdf.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }
}
