/*
 * Generates source for an ObjectIs subclass that narrows the universe to the elements whose
 * object, reached by a path from cls, has the category given by object's full name. Only the (cls,
 * object, methods) constructor sets cls. A root object or a null cls therefore produces no source,
 * and solve() falls back to "True()" or an inline ObjectIs("name") expression. The generated
 * method copies universe and collects the objects, either by following the path on the single
 * element or by calling getObjects for the whole collection. It then filters them by category and
 * returns the retained subset.
 */
package telnebex.server.acu.parser.condition;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.Attribute;
import telnebex.server.acu.parser.types.Obj;

import org.apache.log4j.Logger;

public class ObjectCondition extends Condition {

	private static Logger	logger	= Logger.getLogger(ObjectCondition.class);
	Obj						object;
	Obj						root;
	Class					cls;
	Object[]				methods;
	String					className;

	public ObjectCondition(Obj object, Obj root)
	{
		super();
		this.object = object;
		this.root = root;
	}

	public ObjectCondition(Class cls, Obj object, Object[] methods)
	{
		super();
		this.object = object;
		this.methods = methods;
		this.cls = cls;
	}

	public ObjectCondition(Obj object)
	{
		super();
		this.object = object;
	}

	/**
	 * @see telnebex.server.acu.parser.condition.Condition#getImplementation()
	 */
	public String getImplementation()
	{
		// if object is root do nothing
		if (object.isRoot())
			return "";
		// if no class is given, do nothing
		if (cls == null)
			return "";
		// The return type of the last path attribute becomes the "X.class" argument to getObjects
		// in the multi-element case. cls and methods are set together, so methods is present here.
		String type = ((Attribute) methods[methods.length - 1]).getReturnType().getName();
		StringBuffer buf = new StringBuffer();
		// The copy lets retainAll shrink the result without changing the caller's universe.
		buf.append("\t\t\tCollection tmpUniverse = new Vector(universe);\n");
		buf.append("\t\t\tVector objects = new Vector();\n");
		// jndi is a field of the generated class, declared below, so getJndi runs only while it is
		// still null.
		buf.append("\t\t\tif (jndi==null) jndi = getJndi(cls);\n");
		// first, handle the specific case where there is only 1 object in the universe
		buf.append("\t\t\tif (tmpUniverse.size()==1){\n");
		buf.append("\t\t\t\t");
		buf.append(cls.getName());
		buf.append(" local = (");
		buf.append(cls.getName());
		// The single element is cast directly to cls, and the path is followed from it rather than
		// through a database lookup.
		buf.append(")universe.toArray()[0];\n");
		buf.append("\t\t\t\tNEOOMLocal object = ");
		buf.append(getValueAsArrayOfMethod("local", methods));
		buf.append(";\n");
		buf.append("\t\t\t\tobjects.add(object);\n");
		buf.append("\t\t\t}\n");
		buf.append("\t\t\telse {\n");
		buf.append("\t\t\t\t//retrieve all the objects in the path\n");
		buf.append("\t\t\t\tobjects = getObjects(tmpUniverse,getProxyClass(),");
		buf.append(type);
		buf.append(".class);\n");
		buf.append("\t\t\t}\n");
		buf.append("\t\t\tlogger.debug(");
		buf.append("\"");
		buf.append("objects=");
		buf.append("\"");
		buf.append("+getShortDescription(objects));\n");
		// then, check that these objects have the proper category
		buf.append("\t\t\tVector results = getObject(objects,jndi,category);\n");
		// then, update universe
		buf.append("\t\t\ttmpUniverse.retainAll(results);\n");
		buf.append("\t\t\tlogger.debug(");
		buf.append("\"");
		buf.append("results=");
		buf.append("\"");
		buf.append("+getShortDescription(tmpUniverse));\n");
		buf.append("\t\t\treturn new AccessResult(tmpUniverse);\n");
		wrapTryCatch(buf);
		wrapMethod(buf);
		// Appended after wrapMethod so these become class fields. getFullName() is emitted as
		// a string literal.
		buf.append("\tString jndi ;\n");
		// category holds object's full name as a literal; getObject compares the collected objects
		// against it at run time.
		buf.append("\tString category = ");
		buf.append("\"");
		buf.append(object.getFullName());
		buf.append("\"");
		buf.append(";\n");

		wrapObjectClass(getClassName(), buf);
		return buf.toString();
	}

	/**
	 * The class header is prepended: a block comment with toString(), then a constructor that
	 * passes toString() to ObjectIs as a string literal. The closing brace is appended around the
	 * method and fields already in buffer.
	 */
	public void wrapObjectClass(String name, StringBuffer buffer)
	{
		StringBuffer implementation = new StringBuffer();
		implementation.append("/*\n");
		implementation.append(toString());
		implementation.append("\n*/\n");
		implementation.append("class ");
		implementation.append(name);
		implementation.append(" extends ObjectIs implements AccessCondition {\n\n");
		implementation.append("\tpublic ");
		implementation.append(name);
		implementation.append("(){\n");
		implementation.append("\t\tsuper(");
		implementation.append("\"");
		implementation.append(toString());
		implementation.append("\"");
		implementation.append(");\n");
		implementation.append("\t}\n\n");
		buffer.insert(0, implementation);
		buffer.append("}\n");
	}

	String getClassName()
	{
		if (className == null)
			setClassName();
		return className;
	}

	void setClassName()
	{
		// Unlike MethodCondition, the name does not depend on the path.
		className = "ObjectCondition" + getUniqueId();
	}

	/**
	 * @see telnebex.server.acu.parser.condition.Condition#solve()
	 */
	public Object solve()
	{
		//True condition
		if (object.isRoot())
		{
			return "True()";
		}
		// The constructor call names the class that getImplementation emits, and the cached name
		// keeps the two the same.
		if (cls != null)
		{
			return "new " + getClassName() + "()";
		}
		// With no class, the condition is rendered inline as ObjectIs("fullName") and generates no
		// source.
		StringBuffer buf = new StringBuffer();
		buf.append("ObjectIs(");
		buf.append("\"");
		buf.append(object.getFullName());
		buf.append("\"");
		buf.append(")");
		return buf.toString();
	}

	public String toString()
	{
		// When methods is null, nothing appears between "." and "=".
		return "ObjectIs(" + solveClass(cls) + "."
				+ (methods != null ? StringUtils.toString(methods) : "") + "="
				+ object.getFullName() + ")";
	}
}
