package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.OrCondition;

/**
 * Representation of a predicate that represents a logical OR operation 
 * between two predicates 
 */
public class OrPredicate extends LogicPredicate {

	public OrPredicate(Predicate predicate1,Predicate predicate2){
		super("OR",predicate1,predicate2);
	}

	/**
	 * Solve the condition specified by the predicate as the OR of both parts.
	 */
	public Object solve() {
		// Both sides are always solved, first then second; each must give a Condition or the cast
		// throws ClassCastException.
		return new OrCondition((Condition)predicate1.solve(),(Condition)predicate2.solve());
	}
	
	public String toString(){
		// Unlike AndPredicate, this prints the solved conditions of both sides, not the predicates
		// themselves.
		return "("+predicate1.solve()+" or "+predicate2.solve()+")";
	}
	

}
