package telnebex.server.wrappers;

import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This class holds one condition in the form of a string<br>
 * The string has the form:<br>
 * "<i><b>variable</b>=value&gt;</i>"<br>
 * when this condition is to be checked with the method <I>satisfiedBy(table)</i>
 * is true iff the <I>table</i> has the <I>value</i> for the <I>key</i> named "<i>variable</i>
 */
public class Condition {

	// condition parameters
	String	conditionField	= "";
	String	conditionValue	= "";


	/**
	 * Construct an empty condition (meaning: always true)
	 */
	public Condition() {}


	/**
	 * Construct a condition
	 * format: &lt;name&gt;=&lt;value&gt;
	 * if the string is empty, the condition is treated as always true
	 */
	public Condition(String conditionString) {
		// Space, '=' and '>' all split, so "x=1>" and "x = 1" both give field x and value 1. A
		// field with no value makes the second nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(conditionString, " =>");
		if (st.hasMoreTokens()) {
			/* the string is not empty */
			conditionField = st.nextToken();
			conditionValue = st.nextToken();
		} 
	}


	/**
	 * 	Construct a condition
	 */
	public Condition(String field, String value) {
		conditionField = field;
		conditionValue = value;
	}

	/**
	 * Test the condition with this stack of 2D tables of variables
	 * as environment
	 * @param variableStack Stack containing 2D tables of variables
	 * @return true iff this condition is true in the environment
	 * @see #Condition(String)
	 */
	public boolean satisfiedBy(Stack variableStack) {
		// Any level of the stack may match; levels are tried from the bottom up.
		ListIterator i = variableStack.listIterator();
		while (i.hasNext()) {
			if (satisfiedBy((Hashtable)i.next())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Test the condition with this 2D table of variables
	 * as environment
	 * @param variables Hashtable containing variables
	 * @return true iff this condition is true in the environment
	 * @see #Condition(String)
	 */
	public boolean satisfiedBy(Hashtable variables) {
		/* the condition is true if there is no condition */
		if ("".equals(conditionValue) || "".equals(conditionField))
			return true;

		// Comparing from the value side makes a missing variable (null) give false.
		return conditionValue.equals(variables.get(conditionField));
	}


	/**
	 * {@inheritDoc}
	 */
	public String toString(){
		return "Condition: "+conditionField+"="+conditionValue;
	}

}
