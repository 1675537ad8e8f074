/*
 * Renders a PurposeIs("fullName") expression from solve() and the text purposeIs(fullName) from
 * toString(). getImplementation is inherited from Condition.
 */
package telnebex.server.acu.parser.condition;

import telnebex.server.acu.parser.types.Purpose;

public class PurposeCondition extends Condition {
	Purpose	purpose;

	public PurposeCondition(Purpose purpose)
	{
		super();
		this.purpose = purpose;
	}

	public Object solve()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("PurposeIs(");
		buf.append("\"");
		buf.append(purpose.getFullName());
		buf.append("\"");
		buf.append(")");
		return buf.toString();
	}

	public String toString()
	{
		return "purposeIs(" + purpose.getFullName() + ")";
	}
}
