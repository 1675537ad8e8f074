/*
 * Loads the table schema once, on the first getSchema call, from the XML file given by
 * TelnebexConfig. Each table element yields a Table registered under both its tablename and bean
 * attributes and a Mapping registered under the bean only. Each field element inside it adds a
 * Field with its dtype and a DBSchemaNode with its path, and records a non-empty multiplicity
 * against that path. Parse or file errors are only logged, so lookups then return null.
 */
package telnebex.server.ddi;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBSchema
{
	private static org.apache.commons.logging.Log logger = org.apache.commons.logging.LogFactory.getLog(DBSchema.class);

	private Hashtable tables = new Hashtable();

	private Hashtable maps   = new Hashtable();

	/**
	 * Keyed by mapping path, not by table, so a later field with the same path replaces the
	 * earlier value.
	 */
	private Hashtable multiplicity   = new Hashtable();

	private static DBSchema dbSchema;

	protected DBSchema()
	{
		init();
	}


	public static DBSchema getSchema()
	{
		if (dbSchema == null)
			dbSchema = new DBSchema();
		return dbSchema;
	}

	public Table getTable(String table)
	{
		return (Table) tables.get(table);
	}

	public Mapping getMap(String table)
	{
		return (Mapping) maps.get(table);
	}

	private void init()
	{
		Exception x = null;
		DocumentBuilderFactory factory;
		Document document;

		try
		{
			File schema = telnebex.server.configuration.TelnebexConfig.getSchemaFile();
			factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off so parsing reads only the
			// schema file's own content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = factory.newDocumentBuilder().parse(schema);
			processTables(document);
		}
		catch(org.xml.sax.SAXException sxe)
		{
			logger.debug("[DBSchema][init] SAXError");
			x = sxe;
			if (sxe.getException() != null)
				x = sxe.getException();
			logger.error(sxe, sxe);
		}
		catch(Exception ex)
		{
			logger.error("[DBSchema][init] Error "+ex.toString());
			logger.error(ex,ex);
		}

	}

	private void processTables(Document document)
	{
		NodeList nodes = document.getElementsByTagName("table");
		for (int i=0;i<nodes.getLength();i++)
		{
			addTable((Element) nodes.item(i));
		}
	}

	private void addTable(Element node)
	{
		String name = node.getAttribute("tablename");
		String bean = node.getAttribute("bean");
		Table table = new Table(name, bean);
		tables.put(bean, table);
		tables.put(name, table);

		Mapping map = new Mapping();
		maps.put(bean, map);

		// Collects every field element below the table at any depth, in document order.
		NodeList nodes = node.getElementsByTagName("field");
		for (int i=0;i<nodes.getLength();i++)
		{
			addField(table, (Element) nodes.item(i));
			addMap(map, (Element) nodes.item(i));
		}
	}

	private void addField(Table table, Element node)
	{
		String field = node.getAttribute("name");
		String type  = node.getAttribute("dtype");

		Field f = new Field(field, type);
		table.addField(f);
	}

	private void addMap(Mapping map, Element node)
	{
		String field = node.getAttribute("name");
		String path  = node.getAttribute("path");
		String multi  = node.getAttribute("multiplicity");

		DBSchemaNode schemanode = new DBSchemaNode(field, path);

		// DOM gives an empty string for an absent attribute, so both checks treat it as no
		// multiplicity.
		if ((multi!=null) && (!multi.equals("")))
		{
			multiplicity.put(path, multi);
		}

		map.addMap(schemanode);
	}

	/**
	 * Null when no field declared a multiplicity for the path.
	 */
	public String getMultiplicity(String path)
	{
		return (String) multiplicity.get(path);
	}
}
