package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.TrueCondition;

/**
   * The predicate TRUE.
   */

  public class TruePredicate extends Predicate {

    /**
     * Create a <code>TruePredicate</code> True predicate whose
     * name is 'TRUE'
     */
    public TruePredicate() {
      // Being named TRUE is what lets solveAssertion return a constant result.
      super("TRUE");
    }

    /**
     * Return the name of the predicate
     */
    public String toString() {
	return "TRUE";
    }

    /**
     * Just return a TrueCondition
     *
     */
    public Object solve() {
      // A new TrueCondition on every call.
      return new TrueCondition();
    }

    /** Object of the predicate
      *
      @return NEOOM
    */
    public Class solveObject() {
	return Policy.getNEOOMLocal();
    }
}
