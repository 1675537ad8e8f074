/*
 * Combines two conditions into a binary Or node for the solved expression. getImplementation joins
 * both sides' generated sources so each nested class is emitted. createOrCondition folds a vector
 * of conditions into a right-nested chain.
 */
package telnebex.server.acu.parser.condition;

import java.util.Vector;

import telnebex.server.translation.ServerTranslation;

public class OrCondition extends Condition {

	Condition	condition1;
	Condition	condition2;

	public OrCondition(Condition condition1, Condition condition2)
	{
		super();
		this.condition1 = condition1;
		this.condition2 = condition2;
	}

	/**
	 * Example: [a,b,c] gives Or(a, Or(b,c)). Each element but the last is removed from the passed
	 * vector, so the caller's vector ends with one element. An empty vector gives null.
	 */
	public static Condition createOrCondition(Vector<Condition> conditions)
	{
		if (conditions.isEmpty())
			return null;
		if (conditions.size() == 1)
			return conditions.elementAt(0);
		Condition condition = conditions.remove(0);
		return createOrCondition(condition, createOrCondition(conditions));
	}

	/**
	 * A null side is dropped and the other side is returned. Two nulls throw a RuntimeException
	 * with a translated message.
	 */
	static Condition createOrCondition(Condition c1, Condition c2)
	{
		if ((c1 != null) && (c2 != null))
			return new OrCondition(c1, c2);
		else if (c1 != null)
			return c1;
		else if (c2 != null)
			return c2;
		else
			throw new RuntimeException(ServerTranslation.translate(797));
	}

	public Object solve()
	{
		StringBuffer str = new StringBuffer();
		str.append("Or(");
		str.append(condition1.solve());
		str.append(",");
		// The newline and tabs put the second operand on its own line in the generated code.
		str.append("\n\t\t\t");
		str.append(condition2.solve());
		str.append(")");
		return str.toString();
	}

	public String toString()
	{
		return "(" + condition1 + " or " + condition2 + ")";
	}

	@Override
	public String getImplementation()
	{
		return condition1.getImplementation() + "\n\n" + condition2.getImplementation();
	}
}
