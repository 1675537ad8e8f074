package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.Condition;

/**
 * Representation of a predicate that represents a logical AND operation 
 * between two predicates 
 */
public class AndPredicate extends LogicPredicate {

	public AndPredicate(Predicate predicate1,Predicate predicate2){
		super("AND",predicate1,predicate2);
	}
	/**
	 * Solve the condition specified by the predicate as the AND of both parts.
	 */
	public Object solve() {
		// Both parts are solved on every call, first then second; each result must be a Condition
		// or the cast throws ClassCastException.
		return new AndCondition((Condition)predicate1.solve(),(Condition)predicate2.solve());
	}
	
	public String toString(){
		return "["+predicate1+" and "+predicate2+"]";
	}
}
