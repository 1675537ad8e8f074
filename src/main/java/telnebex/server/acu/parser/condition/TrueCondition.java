/*
 * Condition that is always true: solve() and toString() both give "True()".
 */
package telnebex.server.acu.parser.condition;

public class TrueCondition extends Condition {

	public Object solve()
	{
		return "True()";
	}

	public String toString()
	{
		return "True()";
	}
}
