package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.PurposeCondition;
import telnebex.server.acu.parser.types.Purpose;

/**
 * The predicate "purpose = ..." , i.e. a purpose, of the form p=p1
 * where p is a Variable and p1 is a Purpose.
 * <p/>
 */
public class PurposePredicate extends Predicate {
  /**
   * The purpose that is contained in this predicate. The purpose is not
   * known, i.e. a variable.
   */
  Purpose purpose;

  /**
   * Create a <code>PurposePredicate</code> with a purpose.
   */
  public PurposePredicate(Purpose purpose) {
    super(purpose.getName());
    this.purpose = purpose;
  }


  /**
   * Return the purpose
   */
  public Purpose getPurpose() {
    return purpose;
  }

  /**
   * Set the purpose
   */
  public void setPurpose(Purpose purpose) {
    this.purpose = purpose;
  }

  /**
   * Return the <code>PurposeCondition</code> that is represented in the purposePredicate,
   * or <code>null</code> if the purpose is PURPOSES.
   */
  public Object solve() {
    // The purpose PURPOSES means any purpose and solves to null, so callers must handle a null
    // result.
    if (!purpose.getName().equals("PURPOSES")) {
      return new PurposeCondition(purpose);
    }
    return null;
  }

  /**
   * Returns true if we do not have any purposePredicate. In other words if
   * the name of the purpose is 'PURPOSES'
   */
  public boolean isNull() {
    // True exactly when solve() returns null.
    return purpose.getName().equals("PURPOSES");
  }

  public Class solveObject() {
    return Policy.getNEOOMLocal();
  }

  /**
   * Return a string representation of the predicate
   */
  public String toString() {
    return "(purpose=" + purpose + ")";
  }
}
