package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.FalseCondition;

/**
 * This predicate specifies a false condition that is never valid.
 */
public class FalsePredicate extends Predicate {
	
	public FalsePredicate(){
		super("FALSE");
	}
	
	/**
	 * Solve the condition specified by the predicate. This is always a false condition.
	 */
	public Object solve() {
		return new FalseCondition();
	}
	
	public String toString(){
		return "FALSE";
	}
	
	/**
	 * Returns the generic Policy class, so a logic predicate combining this one adopts the other
	 * side's class.
	 */
	public Class solveObject(){
		return Policy.getNEOOMLocal();
	}
}
