package telnebex.server.ddi;

import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The PMFieldMapper manages the mappings between the database representation
 * <em>table name</em>.<em>column name</em> and the PM representation
 * <em>table name</em>.<em>field name</em> all names are case sensitive.
 */
public class PMFieldMapper {

	/** Hashtable of mappings */
	Hashtable columnMappings ;
	Hashtable fieldMappings;
	private static Log logger = LogFactory.getLog(PMFieldMapper.class);
	
	static PMFieldMapper instance;

	/** Singleton interface to the mapper */
	public static PMFieldMapper getInstance() {
		// The single instance is created on first use. Every later static lookup reuses its
		// tables.
		if (instance == null) {
			instance = new PMFieldMapper();
		}
		return instance;
	}

	protected PMFieldMapper(String resource) {
	}

	protected PMFieldMapper() {
		InputSource input = null;
		try {
			String resource = TelnebexConfig.getMVCSoftPM();
			columnMappings = new Hashtable();
			fieldMappings = new Hashtable();
			// The resource name comes from configuration. It is resolved relative to this class
			// and read as ISO-8859-1.
			input = new InputSource(new InputStreamReader(getClass().getResourceAsStream(resource),"ISO-8859-1"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document d = builder.parse(input);

			Element root = d.getDocumentElement();
			// A wrong root element is thrown as an exception and only logged below. The mapper
			// then has no mappings, and every lookup returns the name it was given.
			if (!root.getTagName().equals("persistence-mappings")) {
				Object[] params = {resource};
				throw new Exception(ServerTranslation.translate(755,params));
			}

			String fieldName = "";
			String columnName = "";
			NodeList entities = root.getElementsByTagName("entity");
			for (int e=0;e<entities.getLength();e++) {
				Element ent = (Element)entities.item(e);
				NodeList morekids = ent.getChildNodes();
				for (int n=0;n<morekids.getLength();n++) {
					Node node = morekids.item(n);
					if (node.getNodeName().equals("name")) {
						String tableName = node.getFirstChild().getNodeValue();
						// This finds field-map elements at any depth under the entity, not just
						// direct children.
						NodeList maps = ent.getElementsByTagName("field-map");
						for (int f=0;f<maps.getLength();f++) {
							Element map = (Element)maps.item(f);
							NodeList nameNodes = map.getChildNodes();
							for (int a=0;a<nameNodes.getLength();a++) {
								Node name =  nameNodes.item(a);
								if (name.getNodeName().equals("field-name")) {
									// fieldName is carried across elements. A mapping is recorded
									// only when col-name is read, so field-name must come before
									// col-name within each field-map, or the column pairs with the
									// previous field.
									fieldName = name.getFirstChild().getNodeValue();
								} else if (name.getNodeName().equals("col-name")) {
									columnName = name.getFirstChild().getNodeValue();
									//set up the mappings
									setColumnName(tableName,fieldName,columnName);
									// Both directions are stored so that each lookup is a single
									// table access.
									setFieldName(tableName,columnName,fieldName);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only logged. The instance is still created, with whatever mappings
			// were read before the failure.
			logger.error(e, e);
		} finally {
			if( input != null ) {
				try {
					input.getCharacterStream().close();
				} catch (java.io.IOException e) {
					logger.error(e, e);
				}
			}
		}
	}


	/**
	 * Adds a table field to database column mapping.
	 * @param table The name of the table.
	 * @param field The name of the PM field.
	 * @param column The name of the database table column.
	 */
	public void setColumnName(String table, String field, String column) {
		logger.debug("Adding pm mapping: " + table + "." + field + " -> " + column);
		// The key joins the table and field with a dot: table "study", field "title" gives
		// "study.title". A repeated key replaces the earlier column.
		this.columnMappings.put(table + "." + field, column);
	}

	/**
	 * Gets the database column name for the PM field specified by
	 * table name and field name.
	 * @param table The name of the table.
	 * @param field The name of the PM field.
	 * @return The name of the database column, or the field name if not found.
	 */
	public static String getColumnName(String table, String field) {
		return getInstance().retrieveColumnName(table,field);
	}

	/**
	 * Get the needed information from the Hashtable
	 * @param table
	 * @param field
	 * @return The mapped column name, or the field name if not found.
	 */
	public String retrieveColumnName(String table, String field) {
		String column = (String) this.columnMappings.get(table + "." + field);
		// With no mapping, the field name itself is used as the column name.
		if(column == null) column = field;
		return column;
	}


	/**
	 * Adds a database table column to PM field mapping.
	 * @param table The database table name.
	 * @param column The database table column name.
	 * @param field The PM field name.
	 */
	public void setFieldName(String table, String column, String field) {
		this.fieldMappings.put(table + "." + column, field);
	}

	/**
	 * Gets the PM field name for the database table.column specified.
	 * @param table The name of the database table.
	 * @param column The name of the database table column.
	 * @return The name of the PM field, or the column name if not found.
	 */
	public static String getFieldName(String table, String column) {
		return PMFieldMapper.getInstance().retrieveFieldName(table, column);
	}

	/**
	 * Gets the PM field name from the Hashtable
	 * @param table The name of the database table.
	 * @param column The name of the database table column.
	 * @return The mapped field name, or the column name if not found.
	 */
	public String retrieveFieldName(String table, String column) {
		String field = (String) this.fieldMappings.get(table + "." + column);
		if(field == null) field = column;
		return field;

	}
}
