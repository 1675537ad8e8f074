/*
 * Ordered list of Argument objects for one method call. It gives reflection the parameter classes
 * through getClasses and gives generated code the argument list through toString.
 */
package telnebex.server.acu.parser;

import java.util.Vector;

public class Arguments {
	
	Vector arguments;
	
	public Arguments() {
		arguments = new Vector();
	}	
	
	public void setArgument(Argument value) {
		arguments.add(value);
	}
	
	/**
	 * Inserts at the front, unlike setArgument, which appends.
	 */
	public void addArgument(Argument value) {
		arguments.add(0,value);
	}
	
	public Argument getArgument(int order) { 
		return (Argument)arguments.elementAt(order);
	}

	public int size() {
		return arguments.size();
	}
	
	public Class getClass(int order) { 
		return getArgument(order).retrieveClass();
	}
	
	public Class[] getClasses() throws Exception { // For Method
		int size = size();
		Class[] signature = new Class[size];
		
		for (int i=0; i<size; ++i) {
			Class cls = getClass(i);
			signature[i] = cls;
		}
		return signature;
	}
	
	public Object[] toArray() {
		return arguments.toArray();
	}

	public String solve() {
		return toString();
	}
		
	public String toString() {
		// Vector prints [a, b]; swapping the brackets yields (a, b), with each element rendered by
		// Argument.toString.
		return arguments.toString().replace('[','(').replace(']',')');
	}
}
