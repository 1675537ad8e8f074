package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.NotCondition;

/**
 * Representation of a predicate that specifies the negation of another predicate
 */
public class NotPredicate extends Predicate {

	/**
	 * Replaceable through setPredicate; solve and solveObject always read the current value.
	 */
	Predicate predicate;
	
	public Predicate getPredicate(){
		return predicate;
	}
    
    
    public void setPredicate(Predicate predicate) {
        this.predicate = predicate;
    }

	/**
	 * Construct a predicate from another predicate that handles the negation of the specified predicate
	 * @param predicate
	 */
	public NotPredicate(Predicate predicate) {
		super("NOT");
		this.predicate=predicate;
	}

	/**
	 * Negation does not change which objects the predicate applies to, so the inner class is
	 * reported unchanged.
	 */
	public Class solveObject() {
		return predicate.solveObject();
	}
	
	/**
	 * Solve the condition specified by the predicate as the negation of the inner condition.
	 */
	public Object solve() {
		// The inner result must be a Condition, or the cast throws ClassCastException.
		return new NotCondition((Condition)predicate.solve());
	}
	
	public String toString(){
		return "NOT["+predicate+"]";
	}

}
