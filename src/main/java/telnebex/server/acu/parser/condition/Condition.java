/*
 * Base class for parse-tree conditions that render themselves as Java source text. Subclasses
 * return an expression from solve and may return a whole generated class from getImplementation.
 * The helpers here emit fragments of an evaluate method's body: they read values from the user
 * object through attribute paths, compare them with an operator and filter the universe
 * collection. Other helpers then wrap that body in try/catch, method and class text. ACU types are
 * recognised by loading classes by name through ParserUtils, and a shared static counter supplies
 * suffixes for generated class names.
 */
package telnebex.server.acu.parser.condition;

import java.util.Date;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.Attribute;
import telnebex.server.acu.parser.MethodAttribute;
import telnebex.server.acu.parser.Path;
import telnebex.server.acu.parser.PropertyAttribute;
import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ParserUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the parent class of all condition objects
 */
public abstract class Condition {

	public static final String DATE_FORMAT = "dd.MM.yyyy";

	public static final String QUOTE = "\"";

	public static final String COMMA = ",";

	private static Log logger = LogFactory.getLog(Condition.class);

	/**
	 * Returns the expression placed into the enclosing generated code.
	 */
	public abstract Object solve();

	/**
	 * The default produces no generated class, and subclasses that need a helper class override
	 * it.
	 */
	public String getImplementation() {
		return "";
	}

	public void dbg(String msg) {
		logger.debug(msg);
	}

	/**
	 * Maps operator codes to constant names on NewTelnebexSecurityProxy; unknown codes give an
	 * empty string. Keep the codes in step with getOperatorAsString.
	 */
	String solveOperator(int op) {
		switch (op) {
		case Predicate.NE:
			return "NE";
		case Predicate.LE:
			return "LE";
		case Predicate.LT:
			return "LT";
		case Predicate.EQ:
			return "EQ";
		case Predicate.GE:
			return "GE";
		case Predicate.GT:
			return "GT";
		case Predicate.LIKE:
			return "LIKE";
		case Predicate.MATCH:
			return "MATCH";
		default:
			return "";
		}
	}

	/**
	 * Readable form used in toString output and generated comments. Unknown codes give an empty
	 * string here too.
	 */
	String getOperatorAsString(int op) {
		switch (op) {
		case Predicate.NE:
			return "!=";
		case Predicate.LE:
			return "<=";
		case Predicate.LT:
			return "<";
		case Predicate.EQ:
			return "==";
		case Predicate.GE:
			return ">=";
		case Predicate.GT:
			return ">";
		case Predicate.LIKE:
			return "LIKE";
		case Predicate.MATCH:
			return "MATCH";
		default:
			return "";
		}
	}

	String getEvaluate(Object[] methods) {
		return getEvaluate(methods, null);
	}

	/**
	 * Builds an Object[] literal from a path. Attributes that are not property attributes are
	 * skipped, property attributes become their quoted name, and other objects are quoted through
	 * toString. Testing the last character for '{' keeps a skipped first entry from leaving a
	 * leading comma. For example, [property a, "x"] gives new Object[]{"a","x"}.
	 */
	String getEvaluate(Object[] methods, Class cls) {
		StringBuffer buf = new StringBuffer();
		StringBuffer listeners = new StringBuffer();
		buf.append("new Object[]{");
		for (int i = 0; i < methods.length; i++) {
			Object method = methods[i];
			if (method instanceof Attribute && !(method instanceof PropertyAttribute)) {
				continue;
			}
			if (buf.charAt(buf.length() - 1) != '{') {
				buf.append(",");
			}
			if (method instanceof Attribute) {
				if (method instanceof PropertyAttribute) {
					buf.append(solveProperty((PropertyAttribute) method));
				}
			} else {
				buf.append(QUOTE);
				buf.append(method);
				buf.append(QUOTE);
			}
		}
		buf.append("}");
		return buf.toString();
	}

	String solveProperty(PropertyAttribute property) {
		StringBuffer buf = new StringBuffer();
		buf.append(QUOTE);
		buf.append(property.getName());
		buf.append(QUOTE);
		return buf.toString();
	}

	/**
	 * Renders a parsed value as a Java expression. Strings and types become quoted literals, paths
	 * become an Object[] literal, dates become a generated getFormattedDate call, integers become
	 * boxed constructors, and anything else uses toString. A null value throws at the final
	 * toString.
	 */
	public String getValueAsString(Object value) {
		StringBuffer buf = new StringBuffer();
		if (value instanceof String) { // this is a string
			buf.append(QUOTE);
			buf.append(value.toString());
			buf.append(QUOTE);
			return buf.toString();
		}
		if (value instanceof Path) {
			Path path = (Path) value;
			buf.append(getEvaluate(path.solve()));
			return buf.toString();
		}
		if (value instanceof Date) {
			buf.append("getFormattedDate(");
			buf.append(QUOTE);
			buf.append(ParserUtils.getFormattedDate((Date) value));
			buf.append(QUOTE);
			buf.append(")");
			return buf.toString();
		}
		if (value instanceof Integer) {
			buf.append("new java.lang.Integer(");
			buf.append(value.toString());
			buf.append(")");
			return buf.toString();
		}
		if (value instanceof Type) {
			buf.append(QUOTE);
			buf.append(((Type) value).getName());
			buf.append(QUOTE);
			return buf.toString();
		}
		buf.append(value.toString());
		return buf.toString();
	}

	/**
	 * Maps a local interface name to its bean base name, so telnebex.ejbean.acu.UserLocal becomes
	 * telnebex.ejbean.acu.UserBeanBase.
	 */
	public static String getAsBeanBase(String cls) {
		return StringUtils.replace(cls, "Local", "BeanBase");
	}

	public String getMethods(Object obj) {
		StringBuffer buf = new StringBuffer();
		if (obj.getClass().isArray()) {
			Object[] methods = (Object[]) obj;
			buf.append("[");
			for (int i = 0; i < methods.length; i++) {
				Object met = methods[i];
				if (i != 0) {
					buf.append(",");
				}
				buf.append(met);
			}
			buf.append("]");
		} else
			buf.append(obj);

		return buf.toString();
	}

	/**
	 * True when cls equals one of the six ACU classes loaded by name. A null cls throws on the
	 * first equals call.
	 */
	public static boolean isAcuObject(Class cls) {
		return isUser(cls) || isProject(cls) || isAgreement(cls) || isPurpose(cls)
				|| isRole(cls) || isAction(cls);
	}

	public static boolean isAction(Class cls) {
		return (cls.equals(ParserUtils.retrieveClass("telnebex.ejbean.security.EJBOp")));
	}

	public static boolean isUser(Class cls) {
		return (cls.equals(ParserUtils.retrieveClass("telnebex.ejbean.acu.UserLocal")));
	}

	public static boolean isProject(Class cls) {
		return (cls.equals(ParserUtils.retrieveClass("telnebex.ejbean.acu.ProjectLocal")));
	}

	public static boolean isAgreement(Class cls) {
		return (cls.equals(ParserUtils.retrieveClass("telnebex.ejbean.acu.AgreementLocal")));
	}

	public static boolean isPurpose(Class cls) {
		return (cls.equals(ParserUtils.retrieveClass("telnebex.ejbean.acu.PurposeLocal")));
	}

	public static boolean isRole(Class cls) {
		return (cls.equals(ParserUtils.retrieveClass("telnebex.ejbean.acu.RoleLocal")));
	}

	/**
	 * Returns a new array one element longer with property placed first, so (action, [x,y]) gives
	 * [action,x,y]. The input array is not changed.
	 */
	public Object[] addPath(Object property, Object[] methods) {
		Object results[] = new Object[methods.length + 1];
		results[0] = property;
		for (int i = 1; i < results.length; i++)
			results[i] = methods[i - 1];
		return results;
	}

	/**
	 * Shallow copy, so the elements are shared with the input.
	 */
	public Object[] clone(Object[] objects) {
		Object[] results = new Object[objects.length];
		for (int i = 0; i < objects.length; i++)
			results[i] = objects[i];
		return results;

	}

	/**
	 * Prepends a comment holding toString, a class header extending AbstractAccessCondition and a
	 * constructor that passes the quoted toString to super, then closes the class. It must run
	 * after wrapMethod so that the method ends up inside the class.
	 */
	public void wrapClass(String name, StringBuffer buffer) {
		StringBuffer implementation = new StringBuffer();
		implementation.append("/*\n");
		implementation.append(this.toString());
		implementation.append("\n*/\n");
		
		implementation.append("class ");
		implementation.append(name);
		implementation.append(
        " extends AbstractAccessCondition implements AccessCondition {\n\n");
        implementation.append("\tpublic ");
        implementation.append(name);
        implementation.append("(){\n");
        
        implementation.append("\t\tsuper(");
        implementation.append(QUOTE);
		implementation.append(this.toString());
		implementation.append(QUOTE);
        
        implementation.append(");\n");
        implementation.append("\t}\n\n");
        
        buffer.insert(0,implementation);
        buffer.append("}\n");
	}
	
	/**
	 * Prepends the evaluate signature, whose parameter names (user, universe, cls and so on) are
	 * the names the generated fragments refer to.
	 */
	void wrapMethod(StringBuffer buffer){
		StringBuffer implementation = new StringBuffer();
		implementation.append("\tpublic telnebex.ejbean.security.AccessResult evaluate(java.lang.reflect.Method m,\n");
        implementation.append("\t\t\t\tObject[] args,\n");
        implementation.append("\t\t\t\tjava.util.Collection universe,\n");
        implementation.append("\t\t\t\ttelnebex.ejbean.acu.UserLocal user,\n");
        implementation.append("\t\t\t\ttelnebex.ejbean.security.EJBSession session,Class cls){\n");
        buffer.insert(0,implementation);
        buffer.append("\t}\n\n");
	}

	/**
	 * Appends a static Logger declaration for the named generated class.
	 */
	void addDbd(String name,StringBuffer buf){
		buf.append("\n\tprivate static Logger logger = Logger.getLogger(");
		buf.append(name);
		buf.append(".class);\n");
	}
	
	/**
	 * Wraps the body in try. A ChallengeException becomes a challenge AccessResult. Any other
	 * exception is unwrapped by getOriginalException and becomes a challenge result if isChallenge
	 * holds, otherwise an error result. It must run before wrapMethod so that the try sits inside
	 * the method.
	 */
	void wrapTryCatch(StringBuffer buffer){
		StringBuffer tmpBuf = new StringBuffer();
        tmpBuf.append("\t\ttry{\n");
        
        buffer.insert(0,tmpBuf);
        buffer.append("\t\t}catch(ChallengeException ce){\n");
        buffer.append("\t\t\tlogger.error(ce);\n");
		buffer.append("\t\t\treturn new telnebex.ejbean.security.AccessResult(ce.getChallenge());\n");
		buffer.append("\t\t}catch(Exception ex){\n");
		buffer.append("\t\t\tlogger.error(ex);\n");
		buffer.append("\t\t\tex = getOriginalException(ex);\n");
		buffer.append("\t\t\tif (isChallenge(ex)) return new telnebex.ejbean.security.AccessResult(((ChallengeException)ex).getChallenge());\n");
		buffer.append("\t\t\treturn new telnebex.ejbean.security.AccessResult(ex);\n");
		buffer.append("\t\t}\n");
	}
	
	/**
	 * Decides for the whole universe: the full universe is granted if object compares true against
	 * value, otherwise FALSE is returned. Earlier lines must declare object and value.
	 */
	public void addComparator(StringBuffer buf, int op) {
		buf.append("\t\t\tif (compare(object,value,NewTelnebexSecurityProxy.");
		buf.append(solveOperator(op));
		buf.append("))\n");
		buf.append("\t\t\t\treturn new telnebex.ejbean.security.AccessResult(universe);\n");
		buf.append("\t\t\treturn telnebex.ejbean.security.AccessResult.FALSE;\n");
	}

	/**
	 * Per-element form used inside the loop of addMethodComparator, which adds the current id to
	 * results when the comparison holds.
	 */
	public void getComparator(StringBuffer buf, int op) {
		buf.append("\t\t\t\tif (compare(object,value,NewTelnebexSecurityProxy.");
		buf.append(solveOperator(op));
		buf.append("))\n");
		buf.append("\t\t\t\t\tresults.add(id);\n");
	}

	/**
	 * Narrows the universe to the ids the database query found. It expects tmpUniverse and results
	 * declared by addGetObjectsFromDatabase.
	 */
	public void addCompareCollections(StringBuffer buf) {
		buf.append("\t\t\ttmpUniverse.retainAll(results);\n");
		buf.append("\t\t\tlogger.debug(\"tmpUniverse is \"+getShortDescription(tmpUniverse));\n");
		buf.append("\t\t\treturn new telnebex.ejbean.security.AccessResult(tmpUniverse);\n");
	}

	/**
	 * Rejects MATCH before emitting anything. It then emits a copy of universe, the property names
	 * as a String[] and a getObjects call filtered by value and the operator. A null hierarchy
	 * prints as the literal argument null. Every element of properties must be a
	 * PropertyAttribute, or getValueAsArrayOfString throws.
	 */
	public void addGetObjectsFromDatabase(StringBuffer buf, int op,
			Object[] properties, String hierarchy) {

		checkOperator(op, StringUtils.toString(properties) + " "
				+ solveOperator(op) + " ...");

		buf.append("\t\t\tjava.util.Collection tmpUniverse = new Vector(universe);\n");
		buf.append("\t\t\tString[] path = new String[]{");
		buf.append(getValueAsArrayOfString(properties));
		buf.append("};\n");

		buf.append("\t\t\tjava.util.Collection results = getObjects(getProxyClass(),tmpUniverse,path,value,");
		buf.append(solveOperator(op));
		buf.append(",");
		buf.append(hierarchy);
		buf.append(");\n");
	}

	/**
	 * Emits a loop that loads each universe id as a bean, calls the method chain on it, collects
	 * the ids that match and then narrows the universe to them. A missing bean ends evaluation
	 * with a NullPointerException result naming jndi/id. The generated getJndi(cls) uses the
	 * evaluate method's Class parameter, while this method's cls string only supplies the declared
	 * type and cast. Universe elements must be Strings.
	 */
	public void addMethodComparator(StringBuffer buf, Object[] methods, int op,
			String cls) {
		buf.append("\t\t\tjava.util.Vector tmpUniverse = new Vector(universe);\n");
		buf.append("\t\t\tint size = tmpUniverse.size();\n");
		buf.append("\t\t\tjava.util.Vector results = new Vector();\n");
		buf.append("\t\t\tString jndi = getJndi(cls);\n");
		buf.append("\t\t\tfor (int i=0;i<size;i++){\n");
		buf.append("\t\t\t\tString id = (String)tmpUniverse.elementAt(i);\n");
		buf.append("\t\t\t\t");
		buf.append(cls);
		buf.append(" local = (");
		buf.append(cls);
		buf.append(")telnebex.ejbean.NEOOMBean.getBean(jndi,id);\n");
		buf.append("\t\t\t\t");	
		buf.append("if (local==null) return new telnebex.ejbean.security.AccessResult(new NullPointerException(");
		buf.append("jndi+");
		buf.append(QUOTE);
		buf.append("/");
		buf.append(QUOTE);
		buf.append("+id");
		buf.append("));");
		
		buf.append("\t\t\t\tObject object = ");
		buf.append(getValueAsArrayOfMethod("local", methods));
		buf.append(";\n");
		getComparator(buf, op);
		buf.append("\t\t\t}\n");
		buf.append("\t\t\ttmpUniverse.retainAll(results);\n");
		buf.append("\t\t\tdbg(\"tmpUniverse is \"+getShortDescription(tmpUniverse));\n");
		buf.append("\t\t\treturn new telnebex.ejbean.security.AccessResult(tmpUniverse);\n");
	}

	/**
	 * Builds a call chain starting at instance. Method attributes become name(args) and property
	 * attributes become getName() getters. returnType ends as the last element's return type, and
	 * a primitive result is boxed through getMainClass. For example, user with [property
	 * capabilities, method size() returning int] gives new
	 * java.lang.Integer(user.getCapabilities().size()). An empty array leaves returnType null and
	 * throws.
	 */
	public String getValueAsArrayOfMethod(String instance, Object[] value) {

		StringBuffer implementation = new StringBuffer();
		Class returnType = null;
		
		implementation.append(instance);
		for (int i = 0; i < value.length; i++) {
			implementation.append(".");
			Attribute object = (Attribute) value[i];

			if (i == value.length - 1) {
				returnType = object.getReturnType();
			}

			if (object instanceof MethodAttribute) {
				MethodAttribute method = (MethodAttribute) object;
				returnType = method.getReturnType();
				implementation.append(method.getName());
				implementation.append("(");
				for (int j = 0; j < method.getArguments().size(); j++) {
					if (j != 0) {
						implementation.append(",");
					}
					implementation.append(method.getArguments().getArgument(j)
							.toString());
				}
				implementation.append(")");
			}
			if (object instanceof PropertyAttribute) {
				implementation.append("get"
						+ StringUtils.capitalize(object.getName()) + "()");
			}
		}
		if (returnType.isPrimitive()) {
			String root = getMainClass(returnType).getName(); // taking care of primitives
			implementation.insert(0, "new " + root + "(");
			implementation.append(")");
		}
		return implementation.toString();

	}

	/**
	 * Joins the property names as quoted, comma-separated strings, so [a,b] gives "a","b". Any
	 * element that is not a PropertyAttribute throws ClassCastException.
	 */
	public String getValueAsArrayOfString(Object[] value) {
		StringBuffer implementation = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			PropertyAttribute object = (PropertyAttribute) value[i];
			if (i != 0) {
				implementation.append(",");
			}
			implementation.append(QUOTE);
			implementation.append(object.getName());
			implementation.append(QUOTE);
		}
		return implementation.toString();
	}

	/**
	 * Concatenates the names with no separator, so [a,b] gives ab. Elements of other kinds add
	 * nothing.
	 */
	public String getPropertyPath(Object[] props) {
		StringBuffer propertyPath = new StringBuffer();
		for (Object property : props) {
			String propertyName = "";
			if (property instanceof PropertyAttribute) {
				propertyName = ((PropertyAttribute) property).getName();
			}
			if (property instanceof MethodAttribute) {
				propertyName = ((MethodAttribute) property).getName();
			}
			propertyPath.append(propertyName);
		}
		return propertyPath.toString();
	}

	/**
	 * Static counter shared by every condition instance. getUniqueId returns the current value and
	 * then increments it, giving _0, _1 and so on.
	 */
	static int counter = 0;

	public static String getUniqueId() {
		return "_" + (counter++);
	}

	
	/**
	 * Prefixes the path with the user getter that reaches the ACU object: action, project, purpose
	 * or agreement. User and role paths, paths for other classes and a null class leave the input
	 * as it is.
	 */
	public Object[] completeProterties(Class cls, Object[] properties) {
		if (cls == null)
			return properties;
		if (isAcuObject(cls)) {
			if (isAction(cls))
				properties = addPath(new PropertyAttribute("action"), properties);
			else if (isProject(cls))
				properties = addPath(new PropertyAttribute("project"), properties);
			else if (isPurpose(cls))
				properties = addPath(new PropertyAttribute("purpose"), properties);
			else if (isAgreement(cls))
				properties = addPath(new PropertyAttribute("agreement"), properties);
		}

		return properties;
	}

	/**
	 * Anonymous users get a login challenge before any value is read.
	 */
	public void getCheckAnonymous(StringBuffer buf) {
		buf.append("\t\t\t");
		buf.append("if (user.IsAnonymous()) return new telnebex.ejbean.security.AccessResult(TelnebexSecurityProxy.createLoginChallenge());\n");
	}

	/**
	 * Completes the path with its ACU prefix and declares par with the type returned by the path's
	 * last element. It then assigns par from the chain starting at user, so for ProjectLocal with
	 * [name] the chain is user.getProject().getName().
	 */
	public void getValue(StringBuffer buf, Class clazz, Object[] values,
			String par) {
		
		values = completeProterties(clazz, values);
		Class type = extractType(values);
		buf.append("\t\t\t");
		buf.append(type.getName());
		buf.append(" ");
		buf.append(par);
		buf.append(" = ");
		buf.append(getValueAsArrayOfMethod("user",values));
		buf.append(";\n");
	}

	/**
	 * Boxes a primitive class. Any class not listed, including int and every non-primitive class,
	 * maps to Integer.
	 */
	static Class getMainClass(Class cls) {
		if (cls.equals(Boolean.TYPE))
			return Boolean.class;
		if (cls.equals(Character.TYPE))
			return Character.class;
		if (cls.equals(Long.TYPE))
			return Long.class;
		if (cls.equals(Short.TYPE))
			return Short.class;
		if (cls.equals(Byte.TYPE))
			return Byte.class;
		if (cls.equals(Void.TYPE))
			return Void.class;
		if (cls.equals(Float.TYPE))
			return Float.class;
		if (cls.equals(Double.TYPE))
			return Double.class;
		return Integer.class;
	}

	/**
	 * Uses the last element's return type, which matches the type getValueAsArrayOfMethod ends
	 * with. An empty array throws.
	 */
	Class extractType(Object[] values) {
		Object last = values[values.length-1];
		return ((Attribute)last).getReturnType();
	}

	/**
	 * Short name for display: it strips the package and any Local suffix, so
	 * telnebex.ejbean.acu.UserLocal gives User. Names ending in NEOOMLocal give Objects, and null
	 * gives an empty string.
	 */
	public String solveClass(Class cls) {
		if (cls==null)return "";
		String name = cls.getName();
		if (name.endsWith("Local")) {
			if (name.endsWith("NEOOMLocal"))
				return "Objects";
			return name.substring(name.lastIndexOf(".") + 1, name
					.lastIndexOf("Local"));
		}
		return name.substring(name.lastIndexOf(".") + 1);
	}
	
	
	/**
	 * Throws a translated error naming context for MATCH; every other code passes.
	 */
	public void checkOperator(int op, String context){
		// MATCH is not supported here
		if (op==Predicate.MATCH)
			throw new RuntimeException(ServerTranslation.translate(796,new Object[]{context}));
	}

}
