/*
 * A linked chain of navigation steps: the head holds a Type, and each following node holds a
 * PropertyAttribute or MethodAttribute. Solving the head walks the chain with reflection, starting
 * from the Type's class and resolving each step's Method on the previous step's return type, and
 * it records each Method on its attribute. The collected attributes and the final return type are
 * cached on the head, and each Path gets a unique name for generated code.
 */
package telnebex.server.acu.parser;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Vector;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ParserUtils;

import org.apache.log4j.Logger;

public class Path {
	private static Logger logger = Logger.getLogger(Path.class);
	Object root;
	Path path;
	Predicate predicate;
	
	public static final String NEOOMLOCAL = "telnebex.ejbean.NEOOLocal";
	/**
	 * Resolved once, when the class loads.
	 */
	public static final Class NEOOMLOCALCLASS = ParserUtils.retrieveClass(NEOOMLOCAL);
	
	String uniqueName;
	Class returnType;
	Object[] properties;
	
	
	public Path getPath() { return path; }
	
	public void setPath(Path path) { this.path = path; }
	
	public Object getRoot() {	return root;	}
	
	public void setRoot(Object root) {	this.root = root;	}	
	
	public Path(Object root, Path path) {
		this.root = root;
		this.path = path;
		uniqueName = "path"+ Condition.getUniqueId();
	}
	
	public Path(Object root) {
		this.root = root;
		uniqueName = "path" + Condition.getUniqueId();
	}	

	public String getUniqueName() { return uniqueName; }

	public boolean isLeaf() { return path==null; }

	public Object solveAsValue() { return getRoot(); }

	
	/**
	 * Requires a head Path, since solve leads to getProperties, which casts root to Type.
	 */
	public Class getReturnType() { // Lazy loading
		if (returnType==null) { solve(); }
		logger.debug("returnType " + returnType);
		return returnType;
	}
	
	/**
	 * Answers for the last step of the chain.
	 */
	public boolean isMethod() {
		if (isLeaf()) {
			return getRoot() instanceof MethodAttribute;
		} 
		return getPath().isMethod();
	}
	
	public Object[] solve() {
		if (properties == null) {
			properties = getProperties();
		}	
		return properties;
	}
	
	/**
	 * Example: a head Type resolving to a class with getName, followed by a property called name,
	 * finds getName, ends with returnType String, and returns that one attribute; the head itself
	 * is not in the result. A step with no matching method throws with a translated message naming
	 * it.
	 */
	public Object[] getProperties() {
		logger.debug("solving " + toString());
		Vector result = new Vector(); 
		returnType = ((Type)root).solveClass();
		for (Path currentPath = path; currentPath != null; currentPath = currentPath.getPath()) {
			Object o = currentPath.getRoot();
			Method method = getMethod(returnType, o);		
			logger.debug("method " + method);
			if (method == null) {
				Object[] params = {o.toString()};
				throw new RuntimeException(ServerTranslation.translate(814, params));
			}
			returnType = method.getReturnType();
			result.add(o);
		}
		return result.toArray();
	}

	Method getMethod(Class cls, Object o) {
		logger.debug("getMethod(" + cls + "," + o + ")");
		if (o instanceof PropertyAttribute) {
			return solveProperty(cls, (PropertyAttribute)o);
		} else if (o instanceof MethodAttribute) {
			return solveMethod(cls, (MethodAttribute)o);
		} 
		Object[] params = {o.toString()};
		throw new RuntimeException(ServerTranslation.translate(814, params));		
	}
	
	/**
	 * Walks only the superclass chain, so this is true for Collection itself or for a class whose
	 * ancestors include it; implemented interfaces are not consulted.
	 */
	boolean isCollection(Class cls) {
		if (cls.equals(Collection.class)) {
			return true;
		}		
		Class superClass = cls.getSuperclass();
		if (superClass != null && isCollection(superClass)) {
			return true;
		}		
		return false;
	}
		
	Object[] getArgs(Object o) {
		if (o instanceof PropertyAttribute) {
			return new Object[0]; // zero length array
		} else if (o instanceof MethodAttribute) {
			return ((MethodAttribute)o).getArguments().toArray();
		}
		return new Object[0];
	}
	
	Method solveProperty(Class cls, PropertyAttribute property) {
		logger.debug("solveProperty(" + cls + "," + property + ")");
		// Tries the capitalized getter first and then the upper-cased one, so property id yields
		// getId and then getID. The second lookup's result, even null, is stored on the attribute.
		String getter = "get" + StringUtils.capitalize(property.getName());		
		Method method = ParserUtils.getMethod(cls,getter,new Class[0]);
		if (method != null) {
			property.setMethod(method);
			return method;
		}		
		getter = "get" + property.getName().toUpperCase();
		method = ParserUtils.getMethod(cls,getter,new Class[0]);
		property.setMethod(method);
		return method;
	}


	Method solveMethod(Class cls, MethodAttribute methodAttribute) {
		logger.debug("solveMethod(" + cls + "," + methodAttribute);
		Method method = ParserUtils.getMethod(cls, methodAttribute.getName(), methodAttribute.getArgumentSignature());
		methodAttribute.setMethod(method);
		return method;
	}
	
	boolean isInstanceOf(Class parent, Class child) {
		logger.debug("isInstanceOf(" + parent + "," + child + ")");
		// An Object parent accepts every child; an interface parent is checked against the child's
		// interface graph; otherwise the superclass chain is walked.
		if (parent.equals(Object.class)) { return true; }
		if (parent.isInterface()) {
			return implementsInterface(parent, child);
		}
		if (parent.equals(child)) {	return true;	}
		if (child.getSuperclass() != null && isInstanceOf(parent, child.getSuperclass())) { return true; }
		return false;
	}
	
	boolean implementsInterface(Class parent, Class child) {
		Class[] interfaces = child.getInterfaces();
		
		if (parent.equals(child)) { return true;	}
		for(int i=0; i<interfaces.length; ++i) {
			if (implementsInterface(parent, interfaces[i])) {	return true;	}
		}
		return false;
	}

	@Override
	public String toString() {
		// Recurses through the chain, giving root/step/step.
		return "" + root.toString() + (path == null ? "" : "/" +  path) + "";
	}

	
	
}
