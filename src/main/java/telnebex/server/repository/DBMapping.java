package telnebex.server.repository;

import telnebex.util.ClassDescription;

/**
 * Maps the EJB beans to their CMP tables and JNDI names, from the bean register in
 * ClassDescription: bean "Catalog" is stored in table "CatalogEJB" and found under "fCatalog".
 */
public class DBMapping {

	/**
	 * The table of a bean named by its local interface class ("telnebex.ejbean.faster.CatalogLocal"),
	 * its short JNDI name ("fCatalog"), its name ("Catalog") or its table ("CatalogEJB"); null if
	 * unknown.
	 */
	public static String getTable(String key) {
		if (key == null)
			return null;
		String name = key.substring(key.lastIndexOf('.') + 1);
		if (name.endsWith("Local"))
			name = name.substring(0, name.length() - "Local".length());
		if (!name.endsWith("EJB"))
			name += "EJB";
		if (ClassDescription.getTables().contains(name))
			return name;
		String bean = ClassDescription.getUniqueNane(name);
		if (bean.length() > 0 && ClassDescription.getTables().contains(bean + "EJB"))
			return bean + "EJB";
		return null;
	}

	/**
	 * The short JNDI name of the bean stored in tableName, e.g. "fCatalog" for "CatalogEJB"; null
	 * if unknown.
	 */
	public static String getJndi(String tableName) {
		String jndi = ClassDescription.getJNDIName(tableName);
		if (jndi.length() == 0)
			return null;
		return jndi.substring(0, jndi.length() - "EJB".length());
	}
}
