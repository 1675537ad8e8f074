/*
 * Abstract base for loaders that turn parsed DDI nodes into rows of one schema table, chosen by
 * beanname. The parser calls start, add and end per node: start and end fire the subclass hooks
 * only on registered start or end tags, and add finds the bean's schema nodes for the node path
 * and passes each to the subclass. setProperty converts node text to the field's declared type and
 * stores it in a Row, which insert and save hand to the shared adaptor. Schema, adaptor and the
 * current rows are static, so setSchema and setAdaptor must run before loading and all loaders see
 * the same state.
 */
package telnebex.server.ddi;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import telnebex.server.translation.ServerTranslation;

public abstract class DDILoader
{

	/**
	 * Current rows shared by all loaders; mkID reads the study row's ID.
	 */
	public static Row study;
	public static Row variable;
	public static Row section;
	public static Row variableValue;
	public static Row file;
	public static Row cube;
	public static Row dimension;
	public static Row measure;
	public static Row fileGroup;
	public static Row resource;
	public static Row organisation;

	public static DBSchema schema;
	public static DBAdaptor dbAdaptor;

	public String sep = " ";
	/**
	 * Key into the schema's tables and mappings; getTable, getMap, insert and save all depend on
	 * it being set.
	 */
	public String beanname;

	private Vector startTags = new Vector();
	private Vector endTags = new Vector();
	/**
	 * Tag prefixes under which repeated nested elements still count as start tags in isStartTag.
	 */
	private Vector nestedTags = new Vector();


	public static Hashtable grpIDs = new Hashtable();
	public static Hashtable grpPos = new Hashtable();
	public static Hashtable varIDs = new Hashtable();
	public static java.util.Vector keyVars = new java.util.Vector();
	public static java.util.HashSet varsInSection = new java.util.HashSet();

	public static boolean defaultSection=false;

	public static boolean loadStudy = true;
	public static boolean updateVariable = false;

	private static org.apache.commons.logging.Log logger = org.apache.commons.logging.LogFactory.getLog(DDILoader.class);


	public static Map<String, Integer> positionInVariableGroupMap;

	public void start(DDINode node) throws Exception
	{
		if (isStartTag(node.path))
		{

			start();
		}
	}

	public abstract void start() throws Exception;

	public void add(DDINode ddinode) throws Exception
	{
		Iterator i = getSchemaNodes(ddinode);
		while (i.hasNext())
		{
			DBSchemaNode schemanode = (DBSchemaNode) i.next();
			// Null entries in the mapping's vector are skipped.
			if (schemanode != null)
				add(schemanode, ddinode);

		}
	}

	public abstract void add(DBSchemaNode schemaNode, DDINode ddiNode)
			throws Exception;

	public void end(DDINode node) throws Exception
	{

		if (this.isEndTag(node.path))
		{
			end();
		}

	}

	public abstract void end() throws Exception;


	/**
	 * Reads the node's text when the schema node names no attribute, otherwise that attribute; the
	 * value is stored only when it is non-null and the node meets every condition.
	 */
	public void setProperty(Row row, DBSchemaNode dbNode, DDINode ddiNode) throws Exception
	{

		String strValue = "";

		if ("".equals(dbNode.attribute))
		{
			strValue = ddiNode.getText();
		}
		else
		{
			strValue = ddiNode.getAttribute(dbNode.attribute);
		}



		Field field = getTable().getField(dbNode.getFieldName());



		if (strValue != null && dbNode.satisfies(ddiNode))
		{
			nodeRef=ddiNode;
			setProperty(row, field, strValue.trim());
		}
	}
	// node whose value is being set, used by append to look up the multiplicity
	DDINode nodeRef=null;

	/**
	 * Any exception while converting, such as a NumberFormatException from a malformed number, is
	 * swallowed, so the property keeps its previous value.
	 */
	private void setProperty(Row row, Field field, String strValue)
			throws Exception
	{

		try
		{
					
			String type = field.getType().toUpperCase();
			String name = field.getName();
			
			// Text types are appended to any existing value rather than replacing it.
			if ("TEXT".equals(type)||type.startsWith("CHAR")||type.startsWith("VARCHAR") || type.startsWith("NVARCHAR"))
			{
				append(row, name, strValue);
			}

			else
			{
				if ("DATE".equals(type))
				{
					// incomplete dates are padded to the start, or for end fields the end, of the period
					String MONTH = "-01";
					String DAY = "-01";
					// Example: "1999" becomes "1999-01-01", or "1999-12-31" for a field whose name
					// contains "end"; each padding is reported through the adaptor's setError.
					if (name.toLowerCase().indexOf("end") != -1)
					{
						MONTH = "-12";
						DAY = "-31";
					}
					if (strValue.length() == 4)
					{
						strValue += (MONTH + DAY);
						dbAdaptor.setError("Date Field padded for '" + name + "' ( '" + MONTH + DAY + "' Month & Day added)");
					}
					else if (strValue.length() == 7)
					{
						// For end fields a year-month takes the month's real last day, so
						// "2000-02" becomes "2000-02-29"; if that parse fails DAY stays "-31".
						if ("-31".equals(DAY))
						{
							try
							{
								java.util.Calendar cal = java.util.Calendar.getInstance();
								cal.setTime(new java.text.SimpleDateFormat("yyyy-MM").parse(strValue));
								DAY = "-" + cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
							}
							catch (java.text.ParseException p)
							{
							}
						}
						strValue += DAY;
						dbAdaptor.setError("Date Field padded for '" + name + "' ( '" + DAY + "' Day added)");
					}
					java.util.Date date;

					try
					{
						date = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(strValue);
					}
					catch (Exception e)
					{
						// An unparseable date is stored as null and reported.
						date = null;
						dbAdaptor.setError("Date Field parse error for '" + name + "' ('" + strValue + "' not in YYYY-MM-DD ISO format)");
					}
					row.setProperty(name, date);
				}
				else
				{
					if (type.startsWith("BOOL"))
					{
						int bool = 0;
						// Case-sensitive: only "Y", "true" and "1" give 1; "yes" or "TRUE" give 0.
						if ("Y".equals(strValue) || "true".equals(strValue) || "1".equals(strValue))
							bool = 1;
						row.setProperty(name, new Integer(bool));
					}
					else
					{
						if ("FLOAT".equals(type))
						{
							row.setProperty(name, new Float(strValue));
						}
						else
						{
							if ("DOUBLE".equals(type))
							{
								row.setProperty(name, new Double(strValue));
							}
							else
							{
								if (type.startsWith("INT"))
								{
									row.setProperty(name, new Integer(strValue));
								}
								else
								{
									// Unknown types fall back to text and are appended.
									logger.debug("WARNING! Error parsing schema.xml: unrecognised type " + type);
									
									append(row, name, strValue);
								}
							}
						}
					}
				}
			}

		}
		catch (NumberFormatException n)
		{

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Example: with "foo" stored and "bar" arriving, a field with no multiplicity gets "foo bar",
	 * multiplicity "many" gets "foo;bar", and any other multiplicity gets "foobar". A blank
	 * current value is simply replaced.
	 */
	private void append(Row row, String field, String strValue)
	{

		try
		{
			String currentValue = (String) row.getProperty(field);
			boolean addSeparator=true;
			if(this.nodeRef!=null)
			{
				// fields with a multiplicity get no space; "many" values are separated by ';'
				String multi=schema.getMultiplicity(this.nodeRef.getPath());
				this.nodeRef=null;
				if(multi!=null)
				{
				if(multi.equals("many"))
				{
					if((currentValue!=null)&&(!currentValue.trim().equals("")))
						currentValue+=";";
				}
				addSeparator=false;
				}
			}
			if (currentValue != null && !currentValue.trim().equals("") )
			{
				
				if(addSeparator)
					row.setProperty(field, currentValue + " " + strValue);
				else
				  row.setProperty(field, currentValue + "" + strValue);
			}
			else
				row.setProperty(field, strValue);
		}
		catch (Exception e)
		{
			logger.error(e,e);
		}

	}

	public void setStartTag(String tag)
	{
		startTags.add(tag);
	}

	public void setEndTag(String tag)
	{
		endTags.add(tag);
	}

	public void setNestedTag(String tag)
	{
		nestedTags.add(tag);
	}
	
	/**
	 * Matches exactly, or, when the tag starts with a nested-tag prefix, as the regex vtag
	 * followed by zero or more repeats of what DDIParser.getLastElement returns for vtag; vtag is
	 * used as a regex, so its metacharacters are not literal.
	 */
	public boolean isStartTag(String tag)
	{
		for (int a = 0; a != startTags.size(); a++)
		{
			String vtag = (String) startTags.elementAt(a);

			if (vtag.equals(tag))
			{
				return true;
			}

			for (int x = 0; x < nestedTags.size(); x++)
			{
				String ntag = (String) nestedTags.elementAt(x);
				if (tag.startsWith(ntag))
				{
					if (Pattern.matches(vtag + "(" + DDIParser.getLastElement(vtag) + ")*", tag))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same repeat pattern as isStartTag, but without needing a nested-tag prefix.
	 */
	public boolean isEndTag(String tag)
	{
		for (int a = 0; a != endTags.size(); a++)
		{
			String vtag = (String) endTags.elementAt(a);

			if (vtag.equals(tag))
			{
				return true;
			}

			if (Pattern.matches(vtag + "(" + DDIParser.getLastElement(vtag) + ")*", tag))
			{

				return true;
			}
		}

		return false;
	}

	public  Table getTable()
	{
		return schema.getTable(beanname);
	}

	public  Mapping getMap()
	{
		return schema.getMap(beanname);
	}

	public Row getRow(String id) throws DDIException
	{
		return dbAdaptor.getRow(getTable(),id);
	}

	public DBSchema getSchema()
	{
		return schema;
	}

	public static void setSchema(DBSchema value)
	{
		schema = value;
	}


	public static void setLoadStudy(boolean value)
	{
		loadStudy = value;
	}

	public static void setUpdateVariable(boolean value)
	{
		updateVariable = value;
	}

	/**
	 * Throws a NullPointerException with a translated message naming the bean when the schema has
	 * no mapping for it.
	 */
	public Iterator getSchemaNodes(DDINode ddinode) throws Exception
	{
		Mapping map = getMap();
		if (map == null)
		{
			Object[] params={this.beanname};
			throw new java.lang.NullPointerException(ServerTranslation.translate(94,params));
		}
		Vector v = map.getSchemaNodes(ddinode.path, nestedTags);

		return v.iterator();
	}


	public static void setAdaptor(DBAdaptor adaptor)
	{
		dbAdaptor = adaptor;
	}


	public void insert(Row row) throws DDIException 
	{
		dbAdaptor.insert(getTable(), row);
	}


	public void save(Row row) throws DDIException
	{
      dbAdaptor.save(getTable(),row);
	}

	/**
	 * Prefixes with the study's ID, so study "S1" and id "V3" give "S1_V3"; study must already be
	 * set.
	 */
	public String mkID(String id)
	{
		return study.getProperty("ID")+"_"+id;
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void postProcessing()
	{

	}
}
