/*
 * Renders the inner condition as "Not(...)" in solve(). getImplementation returns the inner
 * condition's generated source unchanged, because the negation only appears in the expression.
 */
package telnebex.server.acu.parser.condition;

public class NotCondition extends Condition {

	Condition	condition;

	public NotCondition(Condition condition)
	{
		this.condition = condition;
	}

	public Object solve()
	{
		StringBuffer str = new StringBuffer();
		str.append("Not(");
		str.append(condition.solve());
		str.append(")");
		return str.toString();
	}

	public String getImplementation()
	{
		return condition.getImplementation();
	}

	public String toString()
	{
		return "NOT(" + condition.toString() + ")";
	}
}
