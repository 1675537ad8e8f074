/*
 * Turns an action into condition text: solve emits an ActionIs call quoting the action's full
 * name, toString shows only the short name, and no generated class is produced.
 */
package telnebex.server.acu.parser.condition;

import telnebex.server.acu.parser.types.Action;

public class ActionCondition extends Condition {

	Action action;

	public ActionCondition(Action action) {
		this.action = action;
	}

	/**
	 * @see telnebex.server.acu.parser.condition.Condition#getImplementation()
	 */
	public String getImplementation() {
		return "";
	}

	public Object solve() {
		StringBuffer buf = new StringBuffer();
		buf.append("ActionIs(");
		buf.append(QUOTE);
		buf.append(action.getFullName());
		buf.append(QUOTE);
		buf.append(")");
		return buf.toString();
	}

	public String toString() {
		return "actionIs(" + action.getName() + ")";
	}

}
