/*
 * Parses a field's mapping path: the first space-separated token is the element path, made to end
 * in ">", and later tokens name the attribute to read or give name=value conditions that satisfies
 * checks against a parsed node's attributes.
 */
package telnebex.server.ddi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DBSchemaNode
{
	private String field = "";
	/**
	 * Empty means DDILoader takes the node's text rather than an attribute.
	 */
	String attribute = "";
	String path = "";
	Hashtable conditions = new Hashtable();

	public DBSchemaNode(String field, String path)
	{
		this.field = field;

		// An empty or blank path becomes "#NA#>".
		StringTokenizer st = new StringTokenizer(path, " ");
		if (st.hasMoreTokens())
			this.path = st.nextToken();
		else
			this.path = "#NA#";

		if (!this.path.endsWith(">"))
			this.path += ">";

		// remaining tokens are either an attribute name or name=value conditions
		while(st.hasMoreTokens())
		{
			// Example: "a>b> lang=en type>" gives path "a>b>", condition lang=en and attribute
			// "type".
			String thisToken = st.nextToken();
			if (thisToken.endsWith(">"))
				thisToken = thisToken.substring(0, thisToken.length()-1);

			StringTokenizer cs = new StringTokenizer(thisToken, "=");
			thisToken = cs.nextToken();
			if (!cs.hasMoreTokens())
				this.attribute = thisToken;
			else
				conditions.put(thisToken, cs.nextToken());
		}
	}

	public String getFieldName()
	{
		return field;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return this.path;
	}

	/**
	 * True only if every condition equals the node's attribute ignoring case; an absent attribute
	 * fails, and no conditions means true.
	 */
	public boolean satisfies(DDINode ddinode)
	{
		Enumeration e = conditions.keys();
		while(e.hasMoreElements())
		{
			String cname = (String) e.nextElement();
			String cval  = (String) conditions.get(cname);

			String aval = (String) ddinode.attributes.get(cname);
			if (!cval.equalsIgnoreCase(aval))
				return false;
		}
		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("field:"+this.field+"\n");
		sb.append("path:"+this.path+"\n");
		sb.append("attribute:"+this.attribute+"\n");
		sb.append("conditions:"+"\n");
		Enumeration e = this.conditions.keys();
		while(e.hasMoreElements())
		{
			String prop = (String) e.nextElement();
			sb.append(prop+"="+this.conditions.get(prop)+"\n");
		}
		return sb.toString();
	}
}
