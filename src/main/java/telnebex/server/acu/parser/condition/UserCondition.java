/*
 * Renders a UserIs("fullName") expression from solve() and userIs(fullName) from toString().
 * getImplementation is inherited from Condition.
 */
package telnebex.server.acu.parser.condition;

import telnebex.server.acu.parser.types.User;

public class UserCondition extends Condition {
	User	user;

	public UserCondition(User user)
	{
		super();
		this.user = user;
	}

	public Object solve()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("UserIs(");
		buf.append("\"");
		buf.append(user.getFullName());
		buf.append("\"");
		buf.append(")");
		return buf.toString();
	}

	public String toString()
	{
		return "userIs(" + user.getFullName() + ")";
	}
}
