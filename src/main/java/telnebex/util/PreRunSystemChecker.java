/*
 * Runs startup checks in a fixed order and reports the result as a process exit code: Java
 * version, bindability of the configured ports, a database connection test, then service
 * privileges on Windows. checkSystem stops at the first failing check, logs why, and returns 1; it
 * returns 0 only when all four pass.
 */
package telnebex.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedList;
import java.util.List;

import telnebex.api.utils.SystemProperties;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.database.DatabaseConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link PreRunSystemChecker} checks important pre-conditions before giving the
 * green light to the Server to start
 * 
 */

public class PreRunSystemChecker {

	private static Log logger = LogFactory.getLog(PreRunSystemChecker.class);

	private static double REQUIRED_JAVA_VERSION = 1.7;

	public static void main(String[] args) {
		PreRunSystemChecker preRunSystemChecker = new PreRunSystemChecker();
		// The exit status is checkSystem's result, 0 or 1; a NumberFormatException from an
		// unparsable port property escapes instead.
		System.exit(preRunSystemChecker.checkSystem());
	}

	public int checkSystem() {
		if (!javaIsNewEnough()) {
			logger.error("Your java installation is too old."
					+ " Please install " + REQUIRED_JAVA_VERSION
					+ " or newer");
			return 1;
		}

		if (!requiredPortsAreBindable()) {
			return 1;
		}

		if (!databaseServerIsRunning()) {
			return 1;
		}

		if (!sufficientPrivelegesToStartAndStopService()) {
			logger
					.error("The server is configured to be run as a service,"
							+ " and current user is not an Adminsitrator");
			return 1;
		}

		return 0;
	}

	private boolean javaIsNewEnough() {
		// The property is parsed as a double: "1.8" gives 1.8 and "11" gives 11.0, both at least
		// 1.7.
		double javaVersion = Double.parseDouble(System
				.getProperty("java.specification.version"));
		return javaVersion >= REQUIRED_JAVA_VERSION;
	}

	private boolean sufficientPrivelegesToStartAndStopService() {
		// Outside Windows, and on Windows when the NT-services property is not exactly "true", no
		// privilege is needed; otherwise the current user must be an administrator.
		if (SystemProperties.isWindowsPlatform()) {

			if (!TelnebexProperties.getProperty(
					TelnebexProperties.SERVER_NTSERVICES)
					.equals("true")) {
				return true;
			}

			if (SystemProperties.isCurrentUserWindowsAdministrator()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	enum ports {
	};

	private boolean requiredPortsAreBindable() {
		List<String> portProperties = new LinkedList<String>();
		// The plain and secure ports are checked only when enabled, while the two invoker port
		// properties are always checked; the loop stops at the first port that cannot be bound.
		if (TelnebexProperties.usePort()) {
			portProperties.add(TelnebexProperties.SERVER_PORT_BIND);
		}
		if (TelnebexProperties.useSecurePort()) {
			portProperties.add(TelnebexProperties.SERVER_SSLPORT_BIND);
		}

		portProperties.add("jboss.jrmpinvoker.port");
		portProperties.add("jboss.pooled.invoker.port");

		for (String portProperty : portProperties) {
			int port = getPropertyAsInt(portProperty);
			if (!portIsBindable(port)) {
				showPortNotOpenErrorMessage(portProperty);
				return false;
			}
		}
		return true;
	}

	private int getPropertyAsInt(String propertyName)
			throws NumberFormatException {
		String port = TelnebexProperties.getProperty(propertyName);
		try {
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			logger.error("The value of " + propertyName + " is invalid: "
					+ port);
			// Rethrown after logging, so callers see the failure rather than a default port.
			throw e;
		}
	}

	private boolean portIsBindable(int port) {
		ServerSocket serverSocket = null;
		String IP = TelnebexProperties
				.getProperty(TelnebexProperties.SERVER_IP_BIND);
		try {
			// Backlog 0 asks for the default queue length. The socket is bound to the address from
			// the bind-IP property and closed right away, so success only shows the port was free
			// at that moment.
			serverSocket = new ServerSocket(port, 0, InetAddress
					.getByName(IP));
			serverSocket.setReuseAddress(true);
			serverSocket.close();
			return true;
		} catch (IOException e) {
			logger.error(e, e);
			return false;
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	private void showPortNotOpenErrorMessage(String propertyName) {
		// Reads and parses the property again to show the port number in the message.
		logger.error("Port " + getPropertyAsInt(propertyName) + " defined by "
				+ propertyName + " is not available."
				+ " Is there another Telnebex Server running?");
	}

	private boolean databaseServerIsRunning() {
		String driver = TelnebexProperties
				.getProperty(TelnebexProperties.DATABASE_DRIVER);
		String url = TelnebexProperties
				.getProperty(TelnebexProperties.DATABASE_JDBCURL);
		String user = TelnebexProperties
				.getProperty(TelnebexProperties.DATABASE_JDBCUSER);
		String password = TelnebexProperties
				.getProperty(TelnebexProperties.DATABASE_JDBCPASSWORD);

		if (!DatabaseConnection.checkDBConnection(driver, url, user, password)) {
			// The password is left out of the logged connection details.
			logger
					.error("Could not connect to the database server using these properties: "
							+ "\ndriver = "
							+ driver
							+ "\nurl = "
							+ url
							+ "\nuser = " + user);
			return false;
		}
		return true;
	}
}
