package telnebex.server.service;

import telnebex.server.SecurityAndExtensionBeanBuilder;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.exception.TelnebexException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelnebexService {
	
	DeployControl deployer;	

	// Logging
	private static Log logger = LogFactory.getLog(TelnebexService.class);
	
	public TelnebexService() {
	}
	
	public void startService() throws Exception {
	    logger.debug("Starting TelnebexService");
	    // Status flags are cleared before anything else, so extensions and deployment start from a
	    // fresh state.
	    ServerStatus.reset();
	    
	    TelnebexAdmin.removeShutdownMarker(); //make sure telnebexAdmin is not shutting down server
        try {
            new TableControl().init();
        } catch (Exception e) {
            // Only a TelnebexException from TableControl shuts the server down; any other exception
            // is logged and startup continues.
            if (e instanceof TelnebexException) {
                logger.debug("Error running TableControl, closing down server");
                logger.error(e, e);
                TelnebexAdmin.shutdown();
                return;
            }
            logger.debug("Error running TableControl, ignoring");
            logger.error(e, e);
        }

        compileAndInstallExtensions();

		TelnebexAdmin.cleanup (); // from any previous runs
		deployer = new DeployControl();
		// Deployment runs on its own thread, so startService returns immediately. stopService uses
		// the deployer set here.
		Thread deploythread = new Thread (deployer);
		deploythread.start ();
	}
	
	
	private void compileAndInstallExtensions(){
		try {
		    SecurityAndExtensionBeanBuilder.createExtension();
		} catch (Exception e) {
		    //log the fact here but keep running
		    logger.debug("Error compiling and installing extensions.");
		    logger.error(e,e);
		}    
	}
	
	public void stopService() throws Exception {
	    logger.debug("Stopping TelnebexService");
		// deployer is null if startService returned early or was never called.
		if (deployer != null) deployer.shutdown ();
	}

}
