/*
 * Wraps one parsed argument value and turns it into Java source fragments: a variable name, a
 * field declaration, a lazy assignment, and a literal or expression for generated call text. A
 * leaf Path is unwrapped to its root at construction. Type values are mapped by their hierarchy
 * space to names, classes and code, while other values are rendered by their Java type.
 */
package telnebex.server.acu.parser;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

import telnebex.api.utils.StringUtils;
import telnebex.ejbean.acu.UserLocal;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ParserUtils;

public class Argument {
	Object value;
	String name;
	
	public Argument(Object value) { 
		this.value=checkValue(value);
		name=retrieveName();
	}
	
	/**
	 * Only a Path with no further step is accepted, and its root becomes the value; a longer Path
	 * throws a RuntimeException with a translated message naming it.
	 */
	Object checkValue(Object value) {
		if (value instanceof Path == false) {
			return value;
		}
		Path path = (Path)value;
		if (path.getPath()!=null) {
			Object[] params = {path};
			throw new RuntimeException(ServerTranslation.translate(793, params));
		}
		return ((Path)value).getRoot();	
	}

	public String getName() { return name; }
	
	public Object getValue() { return value; }
	
	/**
	 * ACTIONS, OBJECTS and USERS types get the fixed names m, universe and user with no suffix.
	 * Projects, purposes, other spaces and non-Type values get a prefix plus
	 * Condition.getUniqueId(); for a non-Type the prefix is the uncapitalized simple class name,
	 * so a java.lang.Integer gives integer followed by the id.
	 */
	public String retrieveName() {
		String name = "";
		
		if (value instanceof Type) {
			Type type = (Type)value;
			if (type.getSpace().equals(Hierarchy.ACTIONS)) {
				return "m";
			} else if (type.getSpace().equals(Hierarchy.OBJECTS)) {
				return "universe";
			} else if (type.getSpace().equals(Hierarchy.USERS)) {
				return "user";
			} else if (type.getSpace().equals(Hierarchy.PROJECTS)) {
				name = "projects";
			} else if (type.getSpace().equals(Hierarchy.PURPOSES)) {
				name = "purposes";
			}
		} else {
			name = getClassName(value.getClass().getName());
		}
		return name + Condition.getUniqueId() ;
	}
	
	String getClassName(String className) {
		int dot = className.lastIndexOf(".");
		if (dot>-1) {
			className = className.substring(dot+1);
		}
		return StringUtils.uncapitalize(className);		
	}
	
	/**
	 * Instance types resolve their own class. Otherwise the space decides: Method for actions,
	 * Collection for objects, projects and purposes, and UserLocal for users; anything else falls
	 * back to the value's runtime class.
	 */
	public Class retrieveClass() {
		if (value instanceof Type) {
			Type type = (Type)value;
			if (type.isInstance()) {
				return ((Type)value).solveClass();
			} else if (type.getSpace().equals(Hierarchy.ACTIONS)) {
				return Method.class;
			} else if (type.getSpace().equals(Hierarchy.OBJECTS)) {
				return Collection.class;
			} else if (type.getSpace().equals(Hierarchy.PROJECTS)) {
				return Collection.class;
			} else if (type.getSpace().equals(Hierarchy.PURPOSES)) {
				return Collection.class;
			} else if (type.getSpace().equals(Hierarchy.USERS)) {
				return UserLocal.class;
			}
		}
		return value.getClass();
	}
	
	public void addAssignment(StringBuffer buf) {
		if (value instanceof Type == false) { 
			return;
		}
		Type type = (Type)value;
		// Emits a null-guarded fetch such as if (x==null) x =
		// (Cls)retrieve(Base.getStaticURLName(),"typeName"); where Base comes from
		// Condition.getAsBeanBase. Project and purpose spaces instead declare a local Collection
		// read from user.
		if (type.isInstance() && !type.getSpace().equals(Hierarchy.ACTIONS)) {
			buf.append("\t\t\t");
			buf.append("if (");
			buf.append(name);
			buf.append("==null) ");
			buf.append(name);
			buf.append(" = ");
			buf.append("(");
			buf.append(retrieveClass().getName());
			buf.append(")");
			buf.append("retrieve(");
			buf.append(Condition.getAsBeanBase(retrieveClass().getName()) + ".getStaticURLName()");
			buf.append(",");
			buf.append("\"");
			buf.append(type.getName());
			buf.append("\"");
			buf.append(")");
			buf.append(";\n\n");
		} else if (type.getSpace().equals(Hierarchy.PROJECTS)) {
			buf.append("\t\t\t");			
			buf.append("java.util.Collection ");
			buf.append(name);
			buf.append(" = user.getProjects()");
			buf.append(";\n");
		} else if (type.getSpace().equals(Hierarchy.PURPOSES)) {
			buf.append("\t\t\t");			
			buf.append("java.util.Collection ");
			buf.append(name);
			buf.append(" = user.getPurposes()");
			buf.append(";\n");
		}
	}
	
	public void addDeclaration(StringBuffer buf) {
		if (value instanceof Type == false) { 
			return;
		}
		Type type = (Type)value;
		if (type.isInstance()) {
			buf.append("\t");
			buf.append(retrieveClass().getName());
			buf.append(" ");
			buf.append(name);
			buf.append(";\n\n");
		} else if (!type.isHierarchyRoot()) {
			buf.append("\t");
			buf.append("String ");
			buf.append(name);
			buf.append(" = ");
			buf.append("\"");
			buf.append(type.getName());
			buf.append("\"");
			buf.append(";\n\n");
		}
	}
	
	/**
	 * Strings are wrapped in quotes, dates go through getFormattedDate, integers through new
	 * Integer, and Types render as their variable name.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (value instanceof String) {
			buf.append("\"");
			buf.append(value.toString());
			buf.append("\"");
			return buf.toString();
		} else if (value instanceof Date) {
			buf.append("getFormattedDate(");
			buf.append("\"");
			buf.append(ParserUtils.getFormattedDate((Date)value));
			buf.append("\"");
			buf.append(")");
			return buf.toString();
		} else if (value instanceof Integer) {
			buf.append("new Integer(");
			buf.append(value.toString());
			buf.append(")");
			return buf.toString();
		} else if (value instanceof Type) {
			buf.append(name);
			return buf.toString();
		}
		buf.append(value.toString());
		return buf.toString();
	}
}
