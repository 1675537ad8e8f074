/*
 * Joins two conditions with AND. solve nests both operands' expressions inside And(...), and
 * getImplementation emits both operands' generated classes one after the other. The static
 * builders fold a list from the right and drop True and False operands where they can.
 */
package telnebex.server.acu.parser.condition;

import java.util.Vector;

import telnebex.server.translation.ServerTranslation;

public class AndCondition extends Condition{

	Condition condition1;
	Condition condition2;

	/**
	 * @see telnebex.server.acu.parser.condition.Condition#getImplementation()
	 */
	public String getImplementation() {
		return condition1.getImplementation() + "\n\n"
			+ condition2.getImplementation();
	}

	public AndCondition(Condition condition1, Condition condition2) {
		this.condition1 = condition1;
		this.condition2 = condition2;
	}

	/**
	 * Consumes the caller's vector, because each step removes its head. For [a,b,c] the result is
	 * And(a, And(b,c)), and the vector is left holding only c. An empty vector gives null.
	 */
	public static Condition createAndCondition(Vector conditions) {
		if (conditions.isEmpty())
			return null;
		if (conditions.size() == 1) {
			return (Condition) conditions.elementAt(0)	;
		}

		Condition condition = (Condition) conditions.remove(0);
		return createAndCondition(condition, createAndCondition(conditions));
	}

	/**
	 * A False operand wins before True is checked, and a True operand is dropped in favour of the
	 * other side. If one side is null the other is returned, and two nulls raise a translated
	 * error.
	 */
	static Condition createAndCondition(Condition c1, Condition c2) {
		if ((c1 != null) && (c2 != null)) {
			if (c1 instanceof FalseCondition)
				return c1;
			if (c2 instanceof FalseCondition)
				return c2;
			
			if (c1 instanceof TrueCondition)
				return c2;
			if (c2 instanceof TrueCondition)
				return c1;
			
			return new AndCondition(c1, c2);
		} else if (c1 != null)
			return c1;
		else if (c2 != null)
			return c2;
		else
			throw new RuntimeException(ServerTranslation.translate(794));
	}

	/**
	 * @see telnebex.server.acu.parser.condition.Condition#solve()
	 */
	public Object solve() {
		StringBuffer str = new StringBuffer();
		str.append("And(");
		str.append(condition1.solve());
		str.append(",");
		str.append("\n\t\t\t");
		str.append(condition2.solve());
		str.append(")");
		return str.toString();
	}

	public String toString() {
		return "(" + condition1 + " and " + condition2 + ")";
	}

}
