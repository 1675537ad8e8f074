package telnebex.server.configuration;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.swing.JCheckBox;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Bookmark;
import telnebex.api.Catalog;
import telnebex.api.MIMEObject;
import telnebex.api.ThreadLocalLanguageSetting;
import telnebex.api.ThreadLocalLanguageSettingStorage;
import telnebex.api.common.Server;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.rdf.RDFDB;
import telnebex.server.MigrationUtils;
import telnebex.server.admin.FileOp;
import telnebex.server.database.DatabaseUtils;
import telnebex.server.service.TelnebexClient;
import telnebex.util.ZipUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines factory methods for creating a Telnebex migration bundle file. 
 * Methods are defined for each major source of migration data.
 */
public class TelnebexBundle{

	/** The check box for copying the server structure (catalogs and studies) */
	JCheckBox copyStructureCheck;
	
	/** The check box for copying users */
	JCheckBox copyUsersCheck;
	
	/**
	 * Return value from the install/postpone/cancel dialog when user selects cancel
	 *
	 */
	public static final int CANCEL_OPTION = 0;
	/**
	 * Return value from the install/postpone/cancel dialog when user selects postpone
	 *
	 */
	public static final int POSTPONE_OPTION = 1;
	/**
	 * Return value from the install/postpone/cancel dialog when user selects install
	 *
	 */
	public static final int INSTALL_OPTION = 2;

	private static Log logger = LogFactory.getLog(TelnebexBundle.class);

	/**
	 * Create a migration bundle, including the server structure (catalogs and studies) 
	 * and the users, that is ready to be taken to a new server. 
	 * 
	 * @throws Exception if the bundle cannot be created
	 */ 
	public File createMigrationBundle() throws Exception{
		File telnebexBundleZip = new File(TelnebexConfig.getBundlesDir(), TelnebexConfig.getTelnebexZipName());

		// Empty the bundles directory and remove any previous bundle
		FileOp.emptyFolders(TelnebexConfig.getBundlesDir());
		telnebexBundleZip.delete();

		TelnebexClient.init("zxx");

		copyStructure();
		copyUsers();

		// Create the zip
		ZipUtil.zipDir(TelnebexConfig.getBundlesDir(), telnebexBundleZip);
		return telnebexBundleZip;
	}


	/** Copy the Users of this server to the user.rdf file
	 * 
	 * @throws Exception if there is a problem creating the file user.rdf
	 */
	public void copyUsers() throws Exception{

		File customUserFile = new File(TelnebexConfig.getBundlesDataDir(), "user.rdf");

		// Proceed with the copying only if there is no checkbox or the checkbox was selected.
		if (
				(copyUsersCheck != null) && 
				(!copyUsersCheck.isSelected())
		)
		{
			// If the user hasn't selected the Copy Users check box, remove any existing user file and exit the method.
			if (customUserFile.exists())
				customUserFile.delete();
			return;
		}

		try
		{
			TelnebexClient.login();
		} catch (Exception e) {
			logger.error(e,e);
			return;
		}

		URL url = new URL(TelnebexConfig.getBindServerURL() + "/obj/aUserHome/UserHome?http://www.telnebex.org/rdf/method=http://www.telnebex.org/rdf/acu/UserHome/findAll&complete=yes");
		Bookmark op = new Bookmark(url, "getUsers");
		BasicExecutorLog executor = new BasicExecutorLog(op, 1200, true);
		MIMEObject result = executor.executeIt();

		String content = "<?xml version='1.0' encoding='UTF-8'?>\n" + result.getContent();

		// In case the server is running at a different address than when the user.rdf was created, then
		// temporarily replace these with ".". When starting the server for the first time, the domain 
		// mapping will map these to the new server location.
		content = StringUtils.replace(content, TelnebexConfig.getBindServerURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getBindServerNormalisedURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getHostAddressServerURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getHostAddressNormalisedURL().toString(), ".");

		String userOpen = "<p1:User r:about=\"./obj/aUser/";
		String userClose = "</p1:User>";

		int next = 0;
		StringBuffer contents = new StringBuffer(content);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs;
		try
		{
			con = DatabaseUtils.getUrlConnection();

			int open;
			while ((open = contents.indexOf(userOpen, next)) > 0)
			{
				int start = open + userOpen.length();

				int end = contents.indexOf("\"", start+1);

				String userid = contents.substring(start, end);

				next = contents.indexOf("\n", end+1) + 1;

				// Built-in users are left out of the bundle
				if (userid.equals("deployer") || userid.equals("admin") || userid.equals("nobody")) {
					end = contents.indexOf(userClose, next);
					end += userClose.length();

					// remove the whole user element
					next = open;
					contents.delete(open, end);
					continue;
				}


				String query = "SELECT password FROM UserEJB WHERE id=?";
				stmt = prepareUserQuery(con, stmt, query, userid);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					String password = rs.getString(1);
					password = xmlEscapeString(password);

					contents.insert(next, "<n5:password>" + password + "</n5:password>\n");

					query = "SELECT roleID FROM userRole WHERE id=?";
					stmt = prepareUserQuery(con, stmt, query, userid);
					rs = stmt.executeQuery();
					StringBuffer roles = new StringBuffer();
					roles.append("<n5:roles>\n<r:Bag>\n");
					int bag = 1;
					while (rs.next())
					{
						String roleid = rs.getString(1);
						roles.append("<r:_" + (bag++) + " r:resource=\"/obj/aRole/" + roleid + "\" />\n");
					}
					roles.append("</r:Bag>\n</n5:roles>\n");
					contents.insert(next, roles);


					query = "SELECT purposeID FROM userPurposes WHERE userID=?";
					stmt = prepareUserQuery(con, stmt, query, userid);
					rs = stmt.executeQuery();
					StringBuffer purposes = new StringBuffer();
					purposes.append("<n3:purposes>\n<r:Bag>\n");
					bag = 1;
					while (rs.next())
					{
						String purposeid = rs.getString(1);
						purposes.append("<r:_" + (bag++) + " r:resource=\"/obj/aPurpose/" + purposeid + "\" />\n");
					}
					purposes.append("</r:Bag>\n</n3:purposes>\n");
					contents.insert(next, purposes);


					query = "SELECT agreementID FROM userAgreement WHERE userID=?";
					stmt = prepareUserQuery(con, stmt, query, userid);
					rs = stmt.executeQuery();
					StringBuffer agreements = new StringBuffer();
					agreements.append("<n1:agreements>\n<r:Bag>\n");
					bag = 1;
					while (rs.next())
					{
						String agreementid = rs.getString(1);
						agreements.append("<r:_" + (bag++) + " r:resource=\"/obj/aAgreement/" + agreementid + "\" />\n");
					}
					agreements.append("</r:Bag>\n</n1:agreements>\n");
					contents.insert(next, agreements);


					query = "SELECT projectID FROM userProject WHERE userID=?";
					stmt = prepareUserQuery(con, stmt, query, userid);
					rs = stmt.executeQuery();
					StringBuffer projects = new StringBuffer();
					projects.append("<n2:projects>\n<r:Bag>\n");
					bag = 1;
					while (rs.next())
					{
						String projectid = rs.getString(1);
						projects.append("<r:_" + (bag++) + " r:resource=\"/obj/aProject/" + projectid + "\" />\n");
					}
					projects.append("</r:Bag>\n</n2:projects>\n");
					contents.insert(next, projects);
				}
			}
		}
		finally
		{
			DatabaseUtils.closeStatement(stmt);
			DatabaseUtils.closeConnection(con);
		}
		FileOp.writeFile(customUserFile, contents.toString(), XMLUtils.defaultEncoding);
	}

	/** Closes the previous statement and prepares the given query with the user id as its only parameter */
	private PreparedStatement prepareUserQuery(Connection con, PreparedStatement previous, String query, String userid) throws Exception {
		DatabaseUtils.closeStatement(previous);
		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, userid);
		return stmt;
	}

	/** Copy the catalogs, statements, studies and hidden objects of this server to the catalog.rdf,
	 * statement.rdf, structure.rdf and hidden.rdf files
	 * 
	 * @throws Exception if there is a problem creating the files
	 */
	public void copyStructure() throws Exception{

		ThreadLocalLanguageSettingStorage.set(ThreadLocalLanguageSetting.MULTI_LANGUAGE);
		try {

		// Prepare the files that are going to be written to
		File customCatalogFile = new File(TelnebexConfig.getBundlesDataDir(), "catalog.rdf");
		File customHiddenFile = new File(TelnebexConfig.getBundlesDataDir(), "hidden.rdf");
		File customStatementFile = new File(TelnebexConfig.getBundlesDataDir(), "statement.rdf");
		File customStructureFile = new File(TelnebexConfig.getBundlesDataDir(), "structure.rdf");

		// Proceed with the copying only if there is no checkbox or the checkbox was selected.
		if (
				(copyStructureCheck != null) && 
				(!copyStructureCheck.isSelected())
		)
		{
			// If the user hasn't selected the Copy Catalogs and Studies check box, remove any existing structure files and exit the method.
			if (customCatalogFile.exists())
				customCatalogFile.delete();
			if (customStatementFile.exists())
				customStatementFile.delete();	
			if (customStructureFile.exists())
				customStructureFile.delete();	
			return;
		}

		Server server;
		Catalog hidden_catalog = null;

		try
		{
			server = TelnebexClient.login();
		} catch (Exception e) {
			logger.error(e,e);
			// Inform the user that something is wrong
			if (copyStructureCheck != null) {
				copyStructureCheck.setSelected(false);
				copyStructureCheck.setEnabled(false);
			}
			return;
		}

		URL url = new URL( TelnebexConfig.getBindServerURL() + "/obj/fCatalogHome/CatalogHome?http://www.telnebex.org/rdf/method=http://www.telnebex.org/rdf/faster/CatalogHome/findAll&language="+"mul"+"&complete=yes" );
		Bookmark op = new Bookmark(url, "getCatalogs");
		BasicExecutorLog executor = new BasicExecutorLog(op, 1200, true);
		MIMEObject result = executor.executeIt();

		String content = "<?xml version='1.0' encoding='UTF-8'?>\n" + result.getContent();

		// In case the server is running at a different address than when the catalog.rdf was created, then
		// temporarily replace these with ".". When starting the server for the first time, the domain 
		// mapping will map these to the new server location.
		content = StringUtils.replace(content, TelnebexConfig.getBindServerURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getBindServerNormalisedURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getHostAddressServerURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getHostAddressNormalisedURL().toString(), ".");
		FileOp.writeFile(customCatalogFile, content, XMLUtils.defaultEncoding);

		url = new URL(TelnebexConfig.getBindServerURL() + "/obj/cStatementHome/StatementHome?http://www.telnebex.org/rdf/method=http://www.telnebex.org/rdf/common/StatementHome/findAll&complete=yes");
		op = new Bookmark(url, "getStatements");
		executor = new BasicExecutorLog(op, 1200, true);
		result = executor.executeIt();

		content = "<?xml version='1.0' encoding='UTF-8'?>\n" + result.getContent();

		// In case the server is running at a different address than when the statement.rdf was created, then
		// temporarily replace these with ".". When starting the server for the first time, the domain 
		// mapping will map these to the new server location.
		content = StringUtils.replace(content, TelnebexConfig.getBindServerURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getBindServerNormalisedURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getHostAddressServerURL().toString(), ".");
		content = StringUtils.replace(content, TelnebexConfig.getHostAddressNormalisedURL().toString(), ".");
		FileOp.writeFile(customStatementFile, content, XMLUtils.defaultEncoding);
		
		ServerToStudiesFilter stsf = new ServerToStudiesFilter();
// get all objects filtered thru ServerToStudiesFilter		
		logger.debug("Created ServerToStudiesFilter. Attempting to collect objects");
		HashSet objs = RDFDB.collectObjects(server, stsf);
		logger.debug("1 Done collecting objects!");
		String rdf = server.getDB().nToRDF(objs.iterator());
		logger.debug("2 Done collecting objects!");
		// In case the server is running at a different address than when the structure.rdf was created, then
		// temporarily replace these with ".". When starting the server for the first time, the domain 
		// mapping will map these to the new server location.
		rdf = StringUtils.replace(rdf, TelnebexConfig.getBindServerURL().toString(), ".");
		rdf = StringUtils.replace(rdf, TelnebexConfig.getBindServerNormalisedURL().toString(), ".");
		logger.debug("3 Done collecting objects!");
		rdf = StringUtils.replace(rdf, TelnebexConfig.getHostAddressServerURL().toString(), ".");
		rdf = StringUtils.replace(rdf, TelnebexConfig.getHostAddressNormalisedURL().toString(), ".");
		logger.debug("4 Done collecting objects!");
		rdf = StringUtils.replace(rdf, TelnebexProperties.getServer(), "@server.name@");
		logger.debug("5 Done collecting objects!");
		logger.debug("6 Done collecting objects!");
		FileOp.writeFile(customStructureFile, rdf ,XMLUtils.defaultEncoding);
		logger.debug("7 Done collecting objects!");
		
		// write out hidden objects
        try {
            hidden_catalog = TelnebexClient.getCatalog(TelnebexProperties.HIDDENOBJECTSCATALOG);
        } catch (Exception e) {
            logger.warn("Skipping extraction: "+ TelnebexProperties.HIDDENOBJECTSCATALOG + " was not found");
        }
        if (hidden_catalog != null) {
//          get all objects filtered thru ServerToStudiesFilter 
            objs = RDFDB.collectObjects(hidden_catalog, new ServerToStudiesFilter());
            rdf = hidden_catalog.getDB().nToRDF(objs.iterator());
            rdf = StringUtils.replace(rdf, TelnebexConfig.getBindServerURL().toString(), ".");
            rdf = StringUtils.replace(rdf, TelnebexConfig.getBindServerNormalisedURL().toString(), ".");
            rdf = StringUtils.replace(rdf, TelnebexConfig.getHostAddressServerURL().toString(), ".");
            rdf = StringUtils.replace(rdf, TelnebexConfig.getHostAddressNormalisedURL().toString(), ".");
            FileOp.writeFile(customHiddenFile, rdf ,XMLUtils.defaultEncoding);
        }
		} finally {
        ThreadLocalLanguageSettingStorage.set(ThreadLocalLanguageSetting.NORMAL);
		}
	}

	/** Escape the ampersands and angle brackets in the given string to make it suitable for use in XML
	 * 
	 */
	private String xmlEscapeString(String text) {
		return MigrationUtils.escapeGtLt(MigrationUtils.escapeAmpersands(text));
	}



}
