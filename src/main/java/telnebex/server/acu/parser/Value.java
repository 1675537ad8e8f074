/*
 * Wraps a literal value with a generated name, "value" plus an id from Condition. solve renders it
 * as the declaration "type name = value", and toString as "type value".
 */
package telnebex.server.acu.parser;

import telnebex.server.acu.parser.condition.Condition;

public class Value {

	Object value;

	Object name;

	public Value(Object value) {
		this.value = value;
		name = "value" + Condition.getUniqueId();
	}

	public Object getValue() {
		return value;
	}

	public String solve() {
		return value.getClass().getName() + " " + name + " = " + value;
	}

	@Override
	public String toString() {
		return value.getClass().getName() + " " + value;
	}
}
