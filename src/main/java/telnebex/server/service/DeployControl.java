package telnebex.server.service;

import java.util.Locale;

import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.schedule.SchedulePublisher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects to the server and starts the keep alive, schedule publishing, data directory publishing
 * and licence check threads. Shuts down TelnebexAdmin if the connection fails.
 *
 */
public class DeployControl extends TelnebexConnection implements Runnable {

KeepAliveThread keepAlive;
StudyDeployer deployer;
SchedulePublisher schedular;
LicenceCheckThread licenceCheck;
private static Log logger = LogFactory.getLog(DeployControl.class);

public synchronized void run() {

    logger.debug("[DeployControl init");
    logger.debug("Default Locale="+Locale.getDefault());
    KeepAliveThread.reset();
    // On a failed connection TelnebexAdmin is shut down and no threads start. If shutdown throws,
    // the error is logged and startup still stops.
    if(!connect(20000,300000,null,null)) {
        try {
      	      TelnebexAdmin.shutdown();
            }
        catch(Exception e) {
            logger.error(e, e);
           }
      	    return;
      	 }

    String id = TelnebexProperties.getServer();
    logger.debug("Server="+id);
    // A client init failure is only logged; startup still proceeds.
    try {
    	TelnebexClient.init();
       	}
    catch(Exception e) {
    	logger.error(e, e);
    	}

    // Only started when keepAlive() is true; shutdown() checks the same condition.
    if(keepAlive()) {
        keepAlive = new KeepAliveThread();
        Thread alivethread = new Thread(keepAlive);
        alivethread.setName("KeepAlive");
        alivethread.start();
        }

    schedular = new SchedulePublisher(id);
    Thread schedthread = new Thread(schedular);
    schedthread.setName("SchedulePublisher");
    schedthread.start();

    deployer = StudyDeployer.getInstance();
    deployer.setId(id);
    Thread deploythread = new Thread(deployer);
    deploythread.setName("StudyDeployer");
    deploythread.start();

    licenceCheck = new LicenceCheckThread();
    Thread checkthread = new Thread(licenceCheck);
    checkthread.setName("LicenceCheck");
    checkthread.start();

    // Set only after every worker thread has been started.
    ServerStatus.setFullyLoaded(true);

	}

/**
 * Call only after run() has created the threads; before that, schedular and licenceCheck are null.
 */
public void shutdown() {
    schedular.shutdown();
    deployer.shutdown();
    if(keepAlive()) {
        keepAlive.shutdown();
        }
    licenceCheck.shutdown();
    logger.debug("DeployControl init]");
    }
}
