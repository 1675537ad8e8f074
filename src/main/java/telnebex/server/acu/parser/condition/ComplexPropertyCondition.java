/*
 * Generates Java source for a class that compares a value reached from the user through one
 * attribute path with another reached through a second path. getImplementation picks a body by
 * which of the two classes is an ACU object, then wraps it in try/catch, the evaluate method and a
 * class. solve returns the instantiation expression for that class. The class name is created once
 * and cached, so solve and getImplementation name the same class whichever runs first.
 */
package telnebex.server.acu.parser.condition;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.PropertyAttribute;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

/**
 * This condition allow comparision of two complex properties (trough their
 * Hierarchy) In order to do so , the class first will translate the
 * PropertyObjects into ACUObjects. For instance when comparing
 * user.{this,capabilities} we will try to use UserLocal class for the
 * comparision.
 */
public class ComplexPropertyCondition extends Condition {
	private static Logger logger = Logger
			.getLogger(ComplexPropertyCondition.class);

	/**
	 * cls and properties describe the side being compared, valueCls and values the side that
	 * yields the value, and op is a Predicate operator code.
	 */
	Class cls;
	Class valueCls;
	Object[] properties;
	Object[] values;
	int op;
	String className;
	
	public ComplexPropertyCondition(Class cls, Object[] properties,
			Class valueCls, Object[] propertiesValues, int op) {
		this.cls = cls;
		this.valueCls = valueCls;
		this.properties = properties;
		this.values = propertiesValues;
		this.op = op;
			
		logger.debug(toString());

	}
	
	String getClassName(){
		if (className==null) setClassName();
		return className;
	}
	
	void setClassName(){
		// The shared static counter gives each instance a distinct name, such as
		// ComplexPropertyCondition_3.
		className="ComplexPropertyCondition"+getUniqueId();
	}
	
	

	/**
	 * @see telnebex.server.acu.parser.condition.Condition#getImplementation()
	 */
	public String getImplementation() {
		logger.debug("getImplementation ("+toString()+")");
		StringBuffer buf = new StringBuffer();
		// When both sides are ACU objects, both are read from the user and compared directly. When
		// only one is, the ACU side is passed first, so it always supplies value and the other
		// side is searched.
		if (isAcuObject(cls) && isAcuObject(valueCls)) {
			getACUObjectsImplentation(buf);
		} else if (isAcuObject(valueCls)) {
			getObjectAcuObjectImplementation(buf, valueCls, values, cls,
					properties, op);
		} else if (isAcuObject(cls)) {
			getObjectAcuObjectImplementation(buf, cls, properties, valueCls,
					values, op);
		} else {
			// With neither side an ACU object, the generated body only logs and throws. The catch
			// added by wrapTryCatch turns that into an error AccessResult.
			buf.append("\t\t\t/*GET OBJECTS WHERE OBJECTS.properties = OBJECTS.values*/\n");
			buf.append("\t\t\tlogger.debug(");
			buf.append(QUOTE);
			buf.append(ServerTranslation.translate(795));
			buf.append(QUOTE);
			buf.append(");\n");
			buf.append("\t\t\t//return AccessResult.FALSE;\n");
			buf.append("\t\t\tthrow new Exception(");
			buf.append(QUOTE);
			buf.append(ServerTranslation.translate(795));
			buf.append(QUOTE);
			buf.append(");\n");
		}
		// The order matters, because each wrap inserts at the front and appends at the end.
		// try/catch must come first, then the method, then the class, so that they nest correctly.
		this.wrapTryCatch(buf);
        this.wrapMethod(buf);
        this.wrapClass(this.getClassName(),buf);
		logger.debug(buf.toString());
		return buf.toString();
		
	}

	/**
	 * Compares a set of objects, reached through objectProps, against a
	 * value taken from the ACU object of class cls.
	 */
	void getObjectAcuObjectImplementation(StringBuffer buf, Class cls,
			Object[] values, Class objectCls, Object[] objectProps, int op) {
		getCheckAnonymous(buf);
		getValue(buf, cls, values, "value");
		// A trailing property attribute lets the matching objects be fetched by path from the
		// database. Otherwise the method chain is called on each bean in the universe.
		if (objectProps[objectProps.length - 1] instanceof PropertyAttribute) {
			PropertyAttribute pa = (PropertyAttribute) objectProps[objectProps.length - 1];
			String attribute = pa.getName();
			addGetObjectsFromDatabase(buf, op, objectProps, null);
			addCompareCollections(buf);
		} else {
			addMethodComparator(buf, objectProps, this.op, objectCls.getName());
		}
	}

	void getACUObjectsImplentation(StringBuffer buf) {
		getCheckAnonymous(buf);
		// value comes from the valueCls path and object from the cls path, and both chains start
		// at user.
		getValue(buf, valueCls, this.values, "value");
		getValue(buf, cls, this.properties, "object");
		addComparator(buf, op);
	}

	public Object solve() {
		return "new "+getClassName()+"()";
	}

	

	public String toString() {
		// Renders text such as User.capabilities == Project.name, turning spaces in the joined
		// property text into dots.
		return solveClass(cls) + "."
				+ StringUtils.toString(properties).replace(' ', '.') + " "
				+ getOperatorAsString(op) + " " + solveClass(valueCls) + "."
				+ StringUtils.toString(values).replace(' ', '.');
	}

}
