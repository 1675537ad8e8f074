/*
 * Attribute for a method-call step that carries its Arguments; their classes form the parameter
 * signature Path uses to look up the method, and solve returns null.
 */
package telnebex.server.acu.parser;

public class MethodAttribute extends Attribute {
	
	Arguments arguments;
	
	public Arguments getArguments() { return arguments; }
	
	public MethodAttribute(String name, Arguments arguments) {
		super(name);
		this.arguments = arguments;
	}

	public Class getReturnType() { return getMethod().getReturnType(); }
	
    @Override
	public Object solve(Object root) { return null; }

	public Class[] getArgumentSignature() {
		try {
			return arguments.getClasses();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
    @Override
	public String toString() {
		return name + arguments;
	}
}
