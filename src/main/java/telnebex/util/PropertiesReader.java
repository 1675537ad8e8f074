package telnebex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains the methods for accessing the database properties
 * 
 */
public class PropertiesReader {

	/**
	 * Filled lazily by the first getProperty or setProperty. The file is read only while this is
	 * empty, so an empty or unreadable file is retried on every call.
	 */
	Properties locproperties = new Properties();
	File properties;

	private static Log logger = LogFactory.getLog(PropertiesReader.class);

	public PropertiesReader(File properties) {
		this.properties = properties;
	}

	private void loadLocalProperties() {
		if (locproperties.isEmpty()) {
			try (FileInputStream in = new FileInputStream(properties)) {
				locproperties.load(in);
				if (locproperties.isEmpty()) {
					logger
							.debug("Error accessing properties from properties file");
				}
			} catch (IOException e) {
				logger.error(e, e);
			}
		}

	}

	/**
	 * Method for accessing property from the properties file without registry
	 * access
	 * 
	 * @param property
	 *            Name of the property to be read
	 * @return the value of the property
	 */
	public String getProperty(String property) {
		loadLocalProperties();
		String prop = locproperties.getProperty(property);
		if (prop == null) {
			// A missing key gives "" rather than null, so callers cannot tell absent from empty.
			return "";
		}
		return prop;

	}

	/**
	 * Method for setting the property value in the local properties container
	 * 
	 * @param key
	 *            Name of the property
	 * @param property
	 *            Value of the property
	 */
	public void setProperty(String key, String property) {
		// Loading first means store() writes the file's existing entries plus this change, not the
		// change alone.
		loadLocalProperties();
		locproperties.setProperty(key, property);
	}

	/**
	 * Method for storing the local properties
	 */
	public void store() {

		// Nothing is written when empty, so the file is never replaced by an empty set. Otherwise
		// the whole file is rewritten with this header.
		if (!locproperties.isEmpty()) {
			try (FileOutputStream out = new FileOutputStream(properties)) {

				locproperties.store(out,
						"ACU Database properties");

			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

}
