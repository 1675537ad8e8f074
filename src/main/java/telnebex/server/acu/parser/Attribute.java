/*
 * Named step of a path whose reflective Method is filled in by Path resolution; getReturnType
 * requires setMethod to have run first, since getMethod returns null until then.
 */
package telnebex.server.acu.parser;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public abstract class Attribute {

	private static Logger logger = Logger.getLogger(Attribute.class);
	String name;	
	Method method;
	
	public Attribute(String name) {
		this.name=name;
	}

	public abstract Object solve(Object root);
	
	public String getName() { return name; }

	public Method getMethod() { 
		logger.debug("getMethod() for " + name + " --> " + method);
		return method; 
	}

	public void setMethod(Method method) {
		logger.debug("setMethod(" + method + ") for " + name);
		this.method = method;
	}

	public Class getReturnType() { return getMethod().getReturnType(); }
	
}
