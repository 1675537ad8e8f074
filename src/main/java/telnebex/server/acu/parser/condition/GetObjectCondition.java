/*
 * Wraps an object type as a condition: solve emits PropertyIs with the quoted short name, toString
 * shows the full name, and no generated class is produced.
 */
package telnebex.server.acu.parser.condition;

import telnebex.server.acu.parser.types.Obj;

public class GetObjectCondition extends Condition {

	Obj object ;

	public GetObjectCondition(Obj object) {
		this.object = object;
	}

	public Object solve() {
		StringBuffer buf = new StringBuffer();
		String value = this.object.getName();

		buf.append("PropertyIs(");
		buf.append("\"");
		buf.append(value);
		buf.append("\"");
		buf.append(")");
		return buf.toString();
	}

	public Obj getObject() {
		return object;
	}

	public String toString() {
		return "PropertyIs(" + object.getFullName() + ")";
	}
}
