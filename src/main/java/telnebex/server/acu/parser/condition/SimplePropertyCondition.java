/*
 * Generates source for a class that compares the value at the end of a property path on cls with a
 * constant, using operator op. solve() returns a constructor call for the cached class name.
 */
package telnebex.server.acu.parser.condition;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.MethodAttribute;

import org.apache.log4j.Logger;

public class SimplePropertyCondition extends Condition {

	private static Logger	logger	= Logger.getLogger(SimplePropertyCondition.class);

	Class					cls;
	Object[]				properties;
	Object					value;
	int						op;
	String					className;

	public String toString()
	{
		return solveClass(cls) + "."
				+ StringUtils.toString(properties).replace(' ', '.') + " "
				+ getOperatorAsString(op) + " " + "'" + value + "'";
	}

	public SimplePropertyCondition(Class cls, Object[] properties, Object value, int op)
	{
		super();
		this.cls = cls;
		this.properties = properties;
		this.op = op;
		this.value = value;
		// toString() runs in the constructor, so properties and cls are read at construction time.
		logger.debug(toString());
	}

	public String getImplementation()
	{
		logger.debug("getImplementation (" + toString() + ")");
		StringBuffer buf = new StringBuffer();
		//first, get the value of the expression
		buf.append("\t\t\tObject value = ");
		buf.append(getValueAsString(value));
		buf.append(";\n\n");
		// ACU classes read the completed path from "user". The completed path replaces properties,
		// which changes later toString() output.
		if (isAcuObject(cls))
		{
			properties = completeProterties(cls, properties);
			buf.append("\t\t\tObject object = ");
			buf.append(getValueAsArrayOfMethod("user", properties));
			buf.append(";\n\n");
			addComparator(buf, op);
		} else
		{
			// A path ending in a method call uses the method comparator with cls's name. Otherwise
			// the objects are fetched from the database and compared as collections.
			if ((properties[properties.length - 1]) instanceof MethodAttribute)
			{
				addMethodComparator(buf, properties, op, cls.getName());
			} else
			{
				addGetObjectsFromDatabase(buf, op, properties, null);
				addCompareCollections(buf);
			}
		}
		wrapTryCatch(buf);
		wrapMethod(buf);
		wrapClass(getClassName(), buf);
		logger.debug(buf.toString());
		return buf.toString();
	}

	public Object solve()
	{
		return "new " + getClassName() + "()";
	}

	String getClassName()
	{
		if (className == null)
			setClassName();
		return className;
	}

	void setClassName()
	{
		className = "SimplePropertyCondition" + getUniqueId();
	}
}
