package telnebex.server.service;

import java.io.File;

import telnebex.api.ServerEx;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.util.Zip;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line tool that sends the server an update containing only an empty text file, with the
 * install marker written first.
 */
public class LocalUpdate extends TelnebexConfig {
	
	private static Log logger = LogFactory.getLog(LocalUpdate.class);		
	
	/**
	* Main
	*/
	public static void main(String[] args) {
		String home = "";
		switch(args.length) {
			case 1:
				home = args[0].trim();
			break;
		}

		TelnebexConfig.setStandAlone();
		try{
			// The constructor performs the whole update; any exception from it exits with status
			// 1.
			LocalUpdate update = new LocalUpdate(home);
		}
		catch (Exception e){
			logger.error(e,e);
			System.exit(1);
		}
		System.exit(0);
	}
	
	
	public LocalUpdate(String home) throws Exception{
		if (!home.equals("")){
			TelnebexProperties.setServerHome(home);
		}
		try{
			// An init failure is logged and rethrown, so the update does not go on without a
			// server instance. init() only logs its failures, so its two steps are called here.
			TelnebexClient.protocolInit();
			TelnebexClient.login();
		}
		catch (Exception e){
			logger.error(e,e);
			throw e;
		}
		ServerEx server = TelnebexClient.getServerInstance();
		logger.debug("Updating:"+server);
			
		//create a dummy zip file
		File update = new File(getTemporaryDir(),"update.zip");
		Zip zip = new Zip(update,true);
		zip.add(new File(getTemporaryDir(), "empty.txt"));
		zip.close();	
		//write the install update marker file
		File install = TelnebexConfig.getInstallFile();
		FileOp.writeFile(install.getPath(), install.getName()+" install update marker file.");
		//send the update to the server
		server.Update(update).execute();
	}

}
