/*
 * Carries out one scheduled publication of a study (an id.xml file) or an EGMS resource (an id.rdf
 * file) waiting in the schedule directory. SchedulePublisher creates instances and offers them to
 * ScheduleQueue. run logs the client in, binds the views and dispatches on resourceType to
 * deployStudy or deployResource. Each of those logs an EJB context in through lc and imports the
 * scheduled file. It then moves datafiles into the data directory, adds the object to its
 * catalogs, clears the schedule fields and may send a notification email. Whatever happens, run
 * removes the id from ScheduleQueue and unbinds the views, and the deploy methods keep
 * SchedulePublisher's active-deployer count balanced.
 */
package telnebex.server.schedule;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import telnebex.api.utils.FileUtils;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.Timer;
import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.ejbean.common.ServerLocal;
import telnebex.ejbean.faster.CatalogLocal;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.ejbean.security.EJBAction;
import telnebex.ejbean.security.EJBCallbackHandler;
import telnebex.ejbean.security.EJBSession;
import telnebex.server.ServletUtils;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TelnebexClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ScheduleDeployer</code> publishes studies and theirs datafiles in 
 * the schedule dir.
 *
 */
public class ScheduleDeployer implements Comparable<ScheduleDeployer>{

    /**
     * Set by loginSession and logged out by clearThread at the end of each deploy.
     */
    LoginContext lc = null;
    String serverID;
    String id;
    Date date; 
    String catalogID; 
    /**
     * Compared by equals against SchedulePublisher.STUDY or EGMS; any other class leaves entry
     * null and makes run skip both deploy paths.
     */
    Class resourceType;
    File entry;
    /**
     * True only while run is executing; SchedulePublisher reads it through isActive.
     */
    boolean active;

    private static Log logger = LogFactory.getLog(ScheduleDeployer.class);

    public ScheduleDeployer(String serverID, 
			    String id, 
			    Date date, 
			    String catalogID, 
			    Class resourceType) {
	this.serverID = serverID;
	this.id = id;
	this.date = date; 
	this.catalogID = catalogID; 
	this.resourceType = resourceType;
	this.active = false;

	// entry is the file that SchedulePublisher.checkMissing expects to find; a study and a
	// resource use different suffixes.
	if (resourceType.equals(SchedulePublisher.STUDY)) {
	    this.entry = new File(TelnebexConfig.getDataScheduleDir(), id + ".xml");
	}
	else if (resourceType.equals(SchedulePublisher.EGMS)) {
	    this.entry = new File(TelnebexConfig.getDataScheduleDir(), id + ".rdf");
	}

    }


    /**
     * Synchronized on the instance, so the same deployer cannot run twice at once. An
     * InterruptedException is only logged. Any other exception is logged and followed by a
     * 3-second pause before the finally block.
     */
    public synchronized void run() {
      
	logger.debug("[ScheduleDeployer init ");

	try {
	    this.active = true;

	    TelnebexClient.login();

	    // The agent URL and the user URL are both the bind server URL.
	    URL agenturl = TelnebexConfig.getBindServerURL();
	    URL userurl = TelnebexConfig.getBindServerURL();
	    ServletUtils.setViews(agenturl, userurl);

	    if (resourceType.equals(SchedulePublisher.STUDY))
		deployStudy();
	    else if (resourceType.equals(SchedulePublisher.EGMS))
		deployResource();
	} catch (InterruptedException ie) {
	    logger.debug("Interrupted from schedule!");
	} catch (Exception e) {
	    logger.error(e, e);
	    Timer.sleep(3000);
	} finally {
	    // Runs on success and on failure alike, so a failed schedule leaves the queue and is not
	    // retried by this instance.
	    ScheduleQueue.getInstance().removeEntry(this.id,
						    "ScheduleQueue.run()");
	    this.active = false;
	    ServletUtils.unbindViews();
	}


	logger.debug("ScheduleDeployer init]");
    }


    /**
     * Publishes a study. The steps are: orphan it unless it is a sub-study, import the DDI xml,
     * move its datafiles, add it to its catalogs, then copy the schedule date into the creation
     * date. After that it clears the schedule fields, restores the language, notifies by email and
     * deletes the zipped scheduled package.
     */
    private void deployStudy() 
	throws InterruptedException {

	try {

	    // Incremented first and decremented in finally, so the count
	    // SchedulePublisher.scheduleTimerIsActive reads goes back down even when the deploy fails.
	    SchedulePublisher.addActiveDeployer();

	    loginSession();

	    ServerLocal server = NEOOMMainBean.getServer();
	    logger.debug("Executing schedule for study: " +
			 id + " [" + date + "][" + catalogID + "]");
	    
	    StudyLocal local = (StudyLocal)NEOOMMainBean.getAnyBean("fStudy", this.id, false);
	    boolean subStudy = local.getSubStudy();
	    
	    if(!subStudy){
		// Only top-level studies are orphaned and later placed in catalogs; sub-studies skip both
		// steps.
		local.MakeOrphan();
	    }
	    
	    // The email text and language are read before the import. The email is then still
	    // available after setScheduleEmailText(null), and the language can be set again at the
	    // end.
	    String email = local.getScheduleEmailText();
	    String language = local.getLanguage();

	    File file = new File(TelnebexConfig.getDataScheduleDir(), id + ".xml");

	    local.AddDDI(file, language, null);
	    


	    // Add datafiles to study
	    local = (StudyLocal)NEOOMMainBean.getAnyBean("fStudy",this.id, false);

	    // The bean is fetched again after AddDDI. Its cube count picks the datafile suffix: the
	    // cube suffix if there is at least one cube, otherwise the stat suffix.
	    boolean hasCube = getHasCube(local);
	    addDatafiles(this.id, hasCube);

	    // Put Study inside catalog
	    if(!subStudy){
		addObjectToCatalog(local);
	    }
	    
	    // The scheduled date, if any, becomes the creation date before ModifySchedule(null, null)
	    // clears the schedule.
	    String scheduleDate = local.getScheduleDate();

	    if (scheduleDate != null) {
		local.setCreationDate(scheduleDate);
	    }

	    // Clear schedule info.
	    local.ModifySchedule(null, null);
	    local.setScheduleEmailText(null);

	    if(language != null)local.setLanguage(language);
	    
	    // Send notification email (if specified).
	    if(!subStudy && email != null && email.length() > 0)server.Notify(email,local,false);
		
	    //remove the offline scheduled package
	    removeScheduledPackage(this.id);
	    
	} catch (InterruptedException ie) {
	    // Rethrown so run logs the interruption; the finally block below still logs out and
	    // decrements the counter.
	    throw ie;
	} catch (Exception e) {
	    logger.error(e, e);
	    Thread.yield();
	    // Other failures end the deploy here after a 3-second pause; run's finally still removes
	    // the queue entry.
	    Timer.sleep(3000);
	} finally {
	    clearThread();
	    SchedulePublisher.subtractActiveDeployer();
	}
    }
    
    private void removeScheduledPackage(String id) throws Exception{
	// The package path is built from the server home as data/scheduledPackages/id.zip; the result
	// of delete is ignored.
	File file = new File(TelnebexConfig.getServerHome() + "/data/scheduledPackages/" + id + ".zip");
	
	if(file.exists())file.delete();
    }

    /**
     * Logs out the JAAS context if one was created, then clears EJBAction's current session in
     * every case.
     */
    private void clearThread() {

	try {
	    if (lc != null) {
		lc.logout();
	    }
	} catch (LoginException e) {
	    logger.error(e,e);
	}

	EJBAction.clearCurrentSession();
    }

 
    private boolean getHasCube(StudyLocal local) {
	try {
	    // Any exception while reading the cube count counts as no cubes, which selects the stat
	    // suffix.
	    return local.getNumCubes().intValue() > 0;
	} catch (Exception e) {
	    return false;
	}
    }


    /**
     * Builds a JAAS LoginContext named "client-login" from the credentials of the thread's
     * EJBSession. A login failure is logged and does not stop the deploy. If lc was already
     * created, it is logged out at once.
     */
    private void loginSession() {
	EJBSession session = getSession();
	String user = session.getUser();
	String password = session.getPassword();
	try {
	    lc = new LoginContext("client-login",	
				  new EJBCallbackHandler(user,password));
	    lc.login();
	    logger.debug("EJBAction-login in session " + getSession().getId() + " successful!!");
	} catch (Exception le) {
	    logger.debug("EJBAction-login unsuccessful");
	    logger.error(le);
	    if(lc!=null)logout();
	}
    }


    private void logout(){
	logger.debug("[EJBOperation][logout] logout");
	try {
	    lc.logout();
	} catch (Exception le) {
	    logger.debug("[EJBOperation][logout] logout unsuccessful");
	} 
    }

    /**
     * Sessions are keyed by the current thread's name. A missing one is created with IP 127.0.0.1.
     * Either way it becomes EJBAction's current session and is logged in with the system user ID
     * and password from TelnebexProperties.
     */
    private EJBSession getSession(){
	String sessionID = Thread.currentThread().getName();
	EJBSession session = EJBAction.getSession(sessionID);
	
	if(session==null){
	    logger.debug("[EJBOperation][invoke] creating new EJBSession with ID '" + sessionID + "'");
	    session = new EJBSession(sessionID);
	    session.setIP("127.0.0.1");
	}
	
        EJBAction.setCurrentSession(session);
	logger.debug("[EJBOperation][invoke] current session " + session);
	
	session.login(TelnebexProperties.getSystemUserID(),TelnebexProperties.getSystemUserPwd()); 
	
	return session;
    }


    /**
     * Publishes an EGMS resource along the same path as deployStudy. It imports the rdf file
     * through server.ImportBy in the resource's deploy language and moves a single datafile. It
     * then deletes the rdf file; no language restore and no package removal happen here.
     */
    private void deployResource() 
    	throws InterruptedException {

	try {

	    SchedulePublisher.addActiveDeployer();

	    loginSession();
	    ServerLocal server = NEOOMMainBean.getServer();
	    logger.debug("Executing schedule for egms resource: " +
			 this.id + " [" + date + "][" + catalogID + "]");
	    
	    EGMSResourceLocal local = (EGMSResourceLocal)NEOOMMainBean.getAnyBean("cEGMSResource",this.id, false);

	    // Captured once for the notification check. The orphan and catalog checks below call
	    // getSubResource again, the second time on the reloaded bean.
	    boolean subresource = local.getSubResource();

	    String email = local.getScheduleEmailText();

	    if(!local.getSubResource()){
		local.MakeOrphan();
	    }
	    
	    File file = new File(TelnebexConfig.getDataScheduleDir(), 
				 id + ".rdf");
	    
	    server.ImportBy(file, null, local.getDeployLanguage());
	    
	    // Add datafile to resource
	    local = (EGMSResourceLocal)NEOOMMainBean.getAnyBean("cEGMSResource",this.id, false);
	    
	    // Moves a datafile only if the resource has its own subdirectory in the schedule resource
	    // directory.
	    addDatafile();		
	    
	    // Put object inside catalog
	    if(!local.getSubResource()){
		addObjectToCatalog(local);
	    }
	    
	    String scheduleDate = local.getScheduleDate();

	    if (scheduleDate != null) {
		local.setCreationDate(scheduleDate);
	    }

	    // Clear schedule info.
	    local.ModifySchedule(null, null);
	    // The email text was kept in a local before this clear, so Notify can still use it.
	    local.setScheduleEmailText(null);
	    
	    // Send notification email (if specified)
	    if(!subresource && email != null && email.length() > 0)server.Notify(email,local,false);
	    
	    // Delete scheduled resource rdf-file
	    file.delete();
	    
	} catch (InterruptedException ie) {
	    throw ie;
	} catch (Exception e) {
	    logger.error(e, e);
	    Thread.yield();
	    Timer.sleep(3000);
	} finally {
	    clearThread();
	    SchedulePublisher.subtractActiveDeployer();
	}
    }



    /**
     * GetDatafileIDs returns a table mapping datafile id to name. Entries with a blank id or name
     * are skipped. The rest map to id.ext in both the schedule directory and the data directory.
     * For example, id "d1" with hasCube false gives d1 plus the stat suffix. A scheduled file that
     * exists replaces any existing data file; ids with no scheduled file are left untouched.
     */
    private void addDatafiles(String studyid,
			      boolean hasCube)
	throws Exception {

	// Add files to the data store target
	Hashtable files = TelnebexClient.GetDatafileIDs(studyid);
	Enumeration ids = files.keys();

	while (ids.hasMoreElements()) {
	    String datafileID = (String)ids.nextElement();
	    String datafileName = (String)files.get(datafileID);

	    if (StringUtils.isWhitespace(datafileID) || 
		StringUtils.isWhitespace(datafileName))
		continue;

	    String ext =
		hasCube ? TelnebexConfig.NSDcubeSuffix
		: TelnebexConfig.NSDstatSuffix;

	    File datafile = new File(TelnebexConfig.getDataDir(),
				     datafileID + "." + ext);

	    File schedfile = new File(TelnebexConfig.getDataScheduleDir(),
				      datafileID + "." + ext);

	    if (schedfile.exists()) {

		logger.debug("Moving " + schedfile + " to " + datafile);

		// Override the old datafile.
		if (datafile.exists() && !datafile.delete() && datafile.exists()) {
		    // Throws only if delete reported failure and the file is still present.
		    throw new Exception("Could not delete " + datafile);
		}
		// Polls every 100 ms until the old file is gone before moving the new one in.
		while (datafile.exists()) {
		    Thread.yield();
		    Timer.sleep(100);
		}

		FileUtils.move(schedfile, datafile);
	    }
	}
    }



    /**
     * Resource datafiles sit in a per-id subdirectory. Only files[0] is moved, and File.listFiles
     * gives no order. It goes into the data resource directory under the same id and keeps its
     * name.
     */
    private void addDatafile()
	throws Exception {

	// Add files to the data store target
	File scheduleDir = new File(TelnebexConfig.getDataScheduleResourceDir(), 
				    this.id);

	if (!scheduleDir.exists()) {
	    return;
	}

	// Get the first file
	File[] files = scheduleDir.listFiles();

	if (files.length == 0)
	    return;

	File schedfile = files[0];
	File resourceDir = new File(TelnebexConfig.getDataResourceDir(), 
				    this.id);
	// mkdir creates one level only, so the data resource directory itself must already exist.
	if (!resourceDir.exists())
	    resourceDir.mkdir();

	File datafile = new File(resourceDir, schedfile.getName());

	if (schedfile.exists()) {

	    logger.debug("Moving " + schedfile + " to " + datafile);

	    // Override the old datafile.
	    if (datafile.exists() && !datafile.delete() && datafile.exists()) {
		throw new Exception("Could not delete " + datafile);
	    }
	    while (datafile.exists()) {
		Thread.yield();
		Timer.sleep(100);
	    }

	    FileUtils.move(schedfile, datafile);

	    // Finally remove directory
	    while (schedfile.exists()) {
		Thread.yield();
		Timer.sleep(100);
	    }
	    // Runs after the moved file has left the schedule subdirectory; File.delete removes a
	    // directory only when it is empty.
	    scheduleDir.delete();
	}
    }





    /**
     * A blank catalogID means nothing is added. Otherwise each id from getCatalogIDs is looked up
     * as an "fCatalog" bean. A missing catalog is logged as a warning. An AddChild failure is
     * ignored, so the remaining catalogs are still tried.
     */
    private void addObjectToCatalog(NEOOMLocal local)
	throws Exception {

	if (StringUtils.isWhitespace(catalogID))
	    return;

	List<String> ids = getCatalogIDs(catalogID);
	Iterator<String> iter = ids.iterator();

	while (iter.hasNext()) {
	    String id = iter.next();
	    CatalogLocal catalog = (CatalogLocal)NEOOMMainBean.getAnyBean
		("fCatalog", id, false);

	    if (catalog != null) {
		logger.debug("Adding Object " + id + 
			     " to Catalog " + catalog.getId());

		try {
		    catalog.AddChild(local);
		} catch (Exception e) {
		    // Failures when adding the child are ignored
		}
	    } else {
		logger.warn("Adding Object " + local.getId() +
			    " failed. Catalog " +
			    id + " do not exist.");
	    }
	}
    }

    /**
     * A value with no ';' is kept whole. Otherwise it is split on ';', and StringTokenizer drops
     * empty pieces, so "c1;;c2" gives ["c1", "c2"].
     */
    private List<String> getCatalogIDs(String catalogID) {

	List<String> ids = new LinkedList<String>();

	if (catalogID.indexOf(";") == -1) {
	    ids.add(catalogID);
	    return ids;
	}

	StringTokenizer tokens = new StringTokenizer(catalogID, ";", false);
	while (tokens.hasMoreTokens()) {
	    ids.add(tokens.nextToken());
	}

	return ids;
    }


    public boolean isActive() {
	return this.active;
    }


    public File getEntry() {
	return this.entry;
    }



    public Date getDate() {
	return this.date;
    }


    /**
     * Orders by id only; two deployers with the same id compare as equal whatever their date or
     * type.
     */
    public int compareTo(ScheduleDeployer o) {
	return this.id.compareTo(o.id);
    }
}
