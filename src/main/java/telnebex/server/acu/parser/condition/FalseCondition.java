/*
 * Constant false condition that the AND builder lets absorb any conjunction.
 */
package telnebex.server.acu.parser.condition;

public class FalseCondition extends Condition {

	public Object solve() {
		return "False()";
	}

	public String toString() {
		return "False()";
	}
}
