/*
 * Runs one fixed action on a TelnebexThread chosen by option: CONNECT builds a TelnebexConnection,
 * while WELCOME builds a WelcomePage from the timeout and page fields, which must be set before
 * run(). The result stays in the matching public field for the caller to read, and executing is
 * cleared once the action returns.
 */
package telnebex.server.service;

import java.net.URL;

import telnebex.server.configuration.ConfigurationTool;
import telnebex.server.configuration.TelnebexThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dummy Thread Class simulating the ability to Call Java Class Methods
 * This simplifies Thread coding of simple Behaviours
 *
 */
public class ClassExecutor extends TelnebexThread {
public static final int CONNECT = 1;
public static final int WELCOME = 2;

public int timeout;
public URL page;
public TelnebexConnection connection;
public WelcomePage welcome;

private ConfigurationTool ct;
private static Log logger = LogFactory.getLog(ClassExecutor.class);

public ClassExecutor(int option, ConfigurationTool ct) {
	this.option = option;
	this.ct = ct;
	}


public synchronized void run() {
        logger.debug("[ClassExecutor "+option);
	// An option other than CONNECT or WELCOME builds nothing, yet still clears executing so
	// waiters are released.
	switch (option) {
		case CONNECT :
        		connection = new TelnebexConnection(true,ct);
			break;
		case WELCOME :
        		welcome = new WelcomePage(true,timeout,page,ct);
			break;
		}
	executing = false;
        logger.debug("ClassExecutor "+option+"]");

	}

}
