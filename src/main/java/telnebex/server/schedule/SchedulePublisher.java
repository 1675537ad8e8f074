/*
 * Polls the schedule directory in a long-running loop and turns database schedules into queued
 * ScheduleDeployer instances. Each round sleeps wait ms. The work runs on the first round and
 * afterwards only when wasModified reports that the directory has settled with files added or
 * gone. A round waits for ScheduleQueue to go idle, then queries studies and EGMS resources that
 * have a scheduleDate and offers a deployer for each row. It ends by pruning files with no
 * schedule and schedules whose file is gone or whose time has passed. The static activeDeployers
 * and lastSeenActiveDeployer, which ScheduleDeployer updates, make polling skip while deploys run
 * and for one second after the last one ends.
 */
package telnebex.server.schedule;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import telnebex.api.Protocol;
import telnebex.api.common.EGMSResource;
import telnebex.api.faster.Study;
import telnebex.api.utils.Timer;
import telnebex.ejbean.NEOOMMainBean;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.repository.Query;
import telnebex.server.service.TelnebexClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>SchedulePublisher</code> publishes studies and theirs datafiles in 
 * the schedule dir.
 *
 */
public class SchedulePublisher implements Runnable {

    String id;
    /**
     * Volatile because shutdown clears it from another thread while run loops on it.
     */
    volatile boolean running;
    /**
     * Milliseconds. Used as the poll interval, the settle interval in wasModified and the idle
     * poll in cleanup.
     */
    public static final int wait = 10000; 

    //Number of currently active deployers
    private static int activeDeployers = 0;
    //Used with activeDeployers to tell whether a deployer was active recently
    private static Date lastSeenActiveDeployer;

    public static final Class STUDY = Study.class;
    public static final Class EGMS = EGMSResource.class;
    /**
     * The array index must match the switch in getScheduledResources: 0 queries studies, 1 queries
     * EGMS resources.
     */
    private final Class[] resourceTypes = {STUDY, EGMS};

    /**
     * Directory modification time as of the last scan. It starts at 0, so the first check always
     * scans.
     */
    private static long lastSeenDirChangeAt = 0;

    private static Log logger = LogFactory.getLog(ScheduleDeployer.class);

    public SchedulePublisher(String id) {
	this.id = id;
	this.running = true;
	// Stamping now makes scheduleTimerIsActive report active for the first second after
	// construction.
	lastSeenActiveDeployer = new Date();
    }


    public synchronized void run() {

	// The first round publishes without waiting for a directory change.
	boolean firstTime = true;

	logger.debug("[SchedulePublisher init ");

	logger.debug("Starting " + TelnebexConfig.getDataScheduleDir() +" publishing service");

	try{
	    Protocol.newProtocol();
	} catch(Exception ex){
	    logger.error(ex);
	}

	File datadir = TelnebexConfig.getDataScheduleDir();
	Hashtable<File, String> files = new Hashtable<File, String>();
	
	while (running) {
	    
	    // Relax
	    Thread.yield();
	    Timer.sleep(wait);
	    
	    try {
		// Check if data/schedules has changed
		//    Wait until no change detected in current dir
		//    Publish despite of any changes in dir
		if(!firstTime){
		    boolean wasModified = wasModified(datadir, files);

		    if (!wasModified) {
			// No change: go back to sleep without querying.
			continue;
		    }
		}

		firstTime = false;
		

		// Blocks until ScheduleQueue is no longer active, so new deployers are not offered while
		// earlier ones still run.
		cleanup();
		
		TelnebexClient.login();
		
		// Update schedules
		updateResourceSchedules();
		
		// Check data/schedules for missing schedules
		checkMissing(files);
		logger.debug("SchedulePublisher set to idle.");

	    } catch (Exception e) {
		// Any failure in a round is logged, followed by an extra 3-second pause; the loop keeps
		// going while running is true.
		logger.error(e, e);
		Thread.yield();
		Timer.sleep(3000);
	    }
	}

	logger.debug("SchedulePublisher init]");
    }

    /**
     * Stops the loop after its current round, then blocks in cleanup until the queue is idle.
     */
    public void shutdown() {
	this.running = false;
	cleanup();

    }

    public static void addActiveDeployer(){
	activeDeployers++;
    }

    public static void subtractActiveDeployer(){
	activeDeployers--;
	// When the count returns to zero, the time is recorded for the one-second grace period in
	// scheduleTimerIsActive.
	if(activeDeployers==0)lastSeenActiveDeployer = new Date();
    }

    /**
     * A failure for one type is logged and paused on, and the other type is still processed. Each
     * schedule row becomes a new deployer offered to ScheduleQueue.
     */
    private void updateResourceSchedules() {

	for (int i = 0; i < resourceTypes.length; i++) {
	    try {
		Hashtable<String, Object[]> datalist = getScheduledResources(i);

		Enumeration<String> keys = datalist.keys();
		while (keys.hasMoreElements()) {
		    String key = keys.nextElement();
		    Object[] o = datalist.get(key);
		    Date date = (Date)o[0];
		    String catalogID = (String)o[1];
		    
		    ScheduleDeployer deployer = new ScheduleDeployer(this.id,
								     key, 
								     date, 
								     catalogID,
								     resourceTypes[i]);
		    
		    ScheduleQueue.getInstance().offer(deployer);
		}
	    } catch (Exception e) {
		logger.error(e, e);
		Thread.yield();
		Timer.sleep(3000);
	    }
	}
    }


    /**
     * Returns id mapped to {date, catalogID}; a type other than 0 or 1 returns an empty table. A
     * scheduleDate that comes back as a Timestamp is used as is. A string is parsed with the
     * pattern yyyy-MM-dd HH:mm:ss in the JVM's default zone, since no zone is set on the
     * formatter. A repeated id keeps its last row.
     */
    private static Hashtable<String, Object[]> getScheduledResources(int type) 
	throws Exception {

	SimpleDateFormat gmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	Hashtable<String, Object[]> datalist = new Hashtable<String, Object[]>();

	Query q = null;
	
	switch (type) {
	case 0:
	    q = TelnebexConfig.getQuery("GET Study.id,Study.scheduleDate,Study.scheduleCatalogID WHERE NOT Study.scheduleDate IS NULL");
	    break;
	case 1:
	    q = TelnebexConfig.getQuery("GET EGMSResource.id,EGMSResource.scheduleDate,EGMSResource.scheduleCatalogID WHERE NOT EGMSResource.scheduleDate IS NULL");
	    break;
	default:
	    logger.debug("Tried to get schedules for unknown resource type. Aborted");
	}

	if (q != null) {
	    Vector result = q.execute(TelnebexProperties.getJdbcDataSource());
	    int j = result.size();
	    for (int i = 0; i < j; i++) {
		Object[] elem = (Object[])result.elementAt(i);
		String key = (String)elem[0];
		Object o = elem[1];
		Date date;
		if (o instanceof Timestamp) {
		    date = (Date)o;
		} else {
		    date = gmtDate.parse((String)o);
		}
		String catalogID = (String)elem[2];
		datalist.put(key, new Object[] {date, catalogID});
		logger.debug("updated schedule for: " + key + " [" + date + 
			     "][" + catalogID + "]");
	    }
	}

	return datalist;
    }


    /**
     * Returns false when the directory is missing, when deployers are active or within their grace
     * second, or when its modification time equals lastSeenDirChangeAt. Otherwise it rescans until
     * the time stays the same across a wait-ms sleep. Every plain file found is recorded with its
     * modification time and counts as a change, as does every tracked file that has vanished.
     */
    private boolean wasModified(File datadir, Hashtable<File, String> files) {

	boolean foundChanges = false;

	if (!datadir.exists())
	    return false;
	
	if(scheduleTimerIsActive()){
	    return false;
	}

	//       Wait until no change detected in current dir
	
	if(lastSeenDirChangeAt!=datadir.lastModified()){
	    do {
		
		lastSeenDirChangeAt = datadir.lastModified();
		
		String[] deploylist = datadir.list();
		// The scan stops early once shutdown has cleared running.
		for (int n = 0; n < deploylist.length && running; n++) {
		    File entry = new File(TelnebexConfig.getDataScheduleDir(), deploylist[n]);
		    if(entry.isDirectory())continue;
		    
		    File mark = new File(FileOp.setExtension(entry, "mrk"));
		    
		    // A .mrk companion file aborts the check. lastSeenDirChangeAt is already updated, so
		    // later calls report no change until the directory time moves again.
		    if(mark.exists())return false;
		    
		    logger.debug("Detected new entry in schedule dir: " + entry);
		    files.put(entry, Long.toString(entry.lastModified()));
		    foundChanges = true;
		}
		
		// Remove entries that have disappeared from the schedule directory
		// The probable cause is that they have been recently deployed
		Enumeration<File> keys = files.keys();
		
		while (keys.hasMoreElements()) {
		    File entry = keys.nextElement();
		    
		    if (!entry.exists()) {
			logger.debug(entry + " has disappeared from the schedule dir. Probably deployed.");
			files.remove(entry);
			foundChanges = true;
		    }	    
		}
		
		// Sleeps only when the directory changed during the scan; otherwise the loop condition
		// ends the loop.
		if (lastSeenDirChangeAt != datadir.lastModified()) {
		    Thread.yield();
		    Timer.sleep(wait);
		}
		
	    }while (lastSeenDirChangeAt != datadir.lastModified());
	}


	return foundChanges;
    }


    /**
     * First deletes tracked .xml and .rdf files whose id, taken from FileOp.getId, has no queued
     * deployer. It then removes queued deployers whose entry file is gone or whose time plus one
     * hour is before the current time converted by localToGmt. For example, a 12:00 schedule
     * survives until 13:00.
     */
    private void checkMissing(Hashtable<File, String> files)
	throws Exception {

	Enumeration<File> fileset = files.keys();
	Hashtable<String, ScheduleDeployer> deployers = ScheduleQueue.getInstance().getQueuedScheduleDeployers();

	while (fileset.hasMoreElements()) {
	    File entry = fileset.nextElement();
	    String name = entry.getName();

	    if (!name.endsWith(".xml") && !name.endsWith(".rdf"))
		continue; // Ignore this file

	    String key = FileOp.getId(entry); // Remove extension

	    if (!deployers.containsKey(key) && entry.exists()) {
		logger.debug("A schedule was not found for [" + entry.getPath() + 
			     "]: removing item from schedule folder");
		entry.delete();
	    }
	}



	Enumeration<ScheduleDeployer> deployset = deployers.elements();
	while (deployset.hasMoreElements()) {
	    ScheduleDeployer deployer =
		deployset.nextElement();

	    // Check if deployer-file exists.
	    // If it does not exist remove the schedule.
	    // If it exists check for correct schedule-time
	    // Schedule timer events goes off at intervals. 
	    // Therefore give schedule if its not older than 1 hours before deleting
	    File entry = deployer.getEntry();
	    // The date is copied before the hour is added, so the deployer's own date object is left
	    // as it was.
	    Date deployDate = (Date)deployer.getDate().clone();
	    Calendar dateComputer = (Calendar)Calendar.getInstance().clone();
	    dateComputer.setTime(deployDate);
	    dateComputer.add(Calendar.HOUR, 1);
	    deployDate = dateComputer.getTime(); 
	    boolean toDelete = false;
	    if(!entry.exists()){
		    logger.debug("A pending schedule exists for [" 
				 + entry.getPath() + 
				 "] but the file does not exist: deleting schedule");
		    toDelete = true;
	    }
	    else if(deployDate.before(NEOOMMainBean.localToGmt(new Date()))){
		logger.debug("A schedule exists for [" + 
			     entry.getPath() + "] but it has now expired: deleting schedule");
		toDelete = true;
	    }
	    
	    if(toDelete){
		ScheduleQueue.getInstance().removeEntry(deployer.id,"SchedulePublisher.checkMissing()");
	    }

	}
    }


    /**
     * Polls ScheduleQueue.isActive every wait ms and returns only once it is false; a failed sleep
     * is logged and the polling goes on.
     */
    private void cleanup() {
	ScheduleQueue sq =  ScheduleQueue.getInstance();
	while (sq.isActive()) {
	    try {
		Thread.yield();
		Thread.sleep(wait);
	    } catch (Exception e) {
		logger.error(e, e);
	    }
	}
    }

    /**
     * True while any deployer is counted as running, or when the count last reached zero no more
     * than 1000 ms ago. For example, a deploy that finished 500 ms ago gives true, and one that
     * finished 1500 ms ago gives false.
     */
    private boolean scheduleTimerIsActive(){
	if(activeDeployers==0){
	    long now = new Date().getTime();
	    if(now - lastSeenActiveDeployer.getTime()> 1000){
	        return false;
	    }
	}
	return true;
    }
}
