/*
 * Generates the Java source of an access-condition class that checks a path of properties ending
 * in a method call, and returns a constructor call for that class from solve(). getImplementation
 * builds the method body, then wraps it using Condition's helpers: first the try/catch, then the
 * method, then the class. It returns the complete source. The generated class name is built once
 * and cached, so solve() and getImplementation() refer to the same class. For ACU object classes
 * the path is read from "user". Otherwise the generated code loads each id in universe as a bean
 * and checks each one.
 */
package telnebex.server.acu.parser.condition;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.Argument;
import telnebex.server.acu.parser.Arguments;
import telnebex.server.acu.parser.MethodAttribute;
import telnebex.server.acu.parser.PropertyAttribute;

import org.apache.log4j.Logger;

public class MethodCondition extends Condition {

	private static Logger			logger	= Logger.getLogger(MethodCondition.class);
	Class							cls;
	Object[]						methods;
	String							className;

	public MethodCondition(Class cls, Object[] methods)
	{
		this.cls = cls;
		this.methods = methods;
	}

	public String getImplementation()
	{
		// prefix the path with the property matching an action, project, purpose or agreement class
		if (cls != null)
		{
			if (isAction(cls))
			{
				// The prefixed path is stored back into methods, so any later toString() or
				// setClassName() sees the added property too.
				methods = addPath(new PropertyAttribute("action"), methods);
			} else if (isProject(cls))
			{
				methods = addPath(new PropertyAttribute("project"), methods);
			} else if (isPurpose(cls))
			{
				methods = addPath(new PropertyAttribute("purpose"), methods);
			} else if (isAgreement(cls))
			{
				methods = addPath(new PropertyAttribute("agreement"), methods);
			}
		}
		// The path must be non-empty and must end in a MethodAttribute; otherwise this line throws
		// an index or cast exception.
		MethodAttribute ma = (MethodAttribute) methods[methods.length - 1];
		StringBuffer declaration = new StringBuffer();
		StringBuffer assignment = new StringBuffer();
		// Each argument adds its declaration, which is later inserted outside the method, and its
		// assignment, which opens the method body.
		checkArgumentsForObjects(ma.getArguments(), declaration, assignment);

		StringBuffer implementation = new StringBuffer();
		implementation.append(assignment);
		implementation.append("\t\t\t");
		if ((cls != null) && isAcuObject(cls))
		{
			implementation.append("Boolean result = ");
			implementation.append(getValueAsArrayOfMethod("user", methods));
			implementation.append(";\n");
		} else
		{
			// Result starts true, so an empty universe skips the loop and returns
			// AccessResult(universe). With elements present, the first false result returns FALSE,
			// so every element must pass.
			implementation.append("Boolean result = new Boolean(true);\n");
			implementation.append("\t\t\t");
			implementation.append("String jndi = getJndi(cls);\n");
			implementation.append("\t\t\t");
			implementation.append("Object[] elements = universe.toArray();\n");
			implementation.append("\t\t\t");
			implementation.append("for (int i=0;i<elements.length;i++){\n");
			implementation.append("\t\t\t\t");
			implementation.append("String id = (String)elements[i];\n");
			implementation.append("\t\t\t\t");
			implementation.append(cls.getName());
			implementation.append(" object = (");
			implementation.append(cls.getName());
			implementation.append(")telnebex.ejbean.NEOOMBean.getBean(jndi,id);\n");
			implementation.append("\t\t\t\t");
			implementation.append("result = ");
			implementation.append(getValueAsArrayOfMethod("object", methods));
			implementation.append(";\n");
			implementation.append("\t\t\t\t");
			implementation
					.append("if (!result.booleanValue()) return telnebex.ejbean.security.AccessResult.FALSE;\n");
			implementation.append("\t\t\t");
			implementation.append("}\n");
		}
		implementation.append("\t\t\tif (result.booleanValue()) ");
		implementation
				.append("return new telnebex.ejbean.security.AccessResult(universe);\n");
		implementation.append("\t\t\treturn telnebex.ejbean.security.AccessResult.FALSE;\n");
		wrapTryCatch(implementation);
		wrapMethod(implementation);
		// The declarations are inserted after wrapMethod so they sit before the method, at class
		// level, once wrapClass has run.
		implementation.insert(0, declaration);
		wrapClass(getClassName(), implementation);
		logger.debug(implementation.toString());
		return implementation.toString();
	}

	void checkArgumentsForObjects(Arguments arguments, StringBuffer declaration,
			StringBuffer assignment)
	{
		for (int j = 0; j < arguments.size(); j++)
		{
			Argument argument = arguments.getArgument(j);
			argument.addDeclaration(declaration);
			argument.addAssignment(assignment);
		}
	}

	String getClassName()
	{
		if (className == null)
			setClassName();
		return className;
	}

	void setClassName()
	{
		// Example: a.b.TaskLocal gives "Task" plus the property path plus the unique id. The cut
		// is at the last "Local", and a null cls gives "Object".
		String rootName = "Object";
		if (cls != null)
		{
			String clsName = cls.getName();
			rootName = clsName.substring(clsName.lastIndexOf(".") + 1);
			int localInd = rootName.lastIndexOf("Local");
			if (localInd > -1)
				rootName = rootName.substring(0, localInd);
		}
		// The name depends on methods, so it reflects the prefix only if getImplementation ran
		// before the first getClassName() call.
		String propertyPath = getPropertyPath(methods);
		className = rootName + propertyPath + getUniqueId();
	}

	public Object solve()
	{
		return "new " + getClassName() + "()";
	}

	public String toString()
	{
		return solveClass(cls) + "." + StringUtils.toString(methods).replace('"', '\'');
	}
}
