/*
 * Attribute carrying a property name; its solve always returns null.
 */
package telnebex.server.acu.parser;

public class PropertyAttribute extends Attribute {

	public PropertyAttribute(String name) {
		super(name);

	}

	public Object solve(Object root) {
		return null;
	}

	public String toString() {
		return name;
	}

}
