package telnebex.server.acu.parser.predicate;

import java.util.Vector;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.UserCondition;
import telnebex.server.acu.parser.types.User;

/**
 * The predicate "user = ..." , i.e. a user. This
 * predicate has the following structure
 * user AND condition
 * where user can be anything of the form u=u1 where u is a Variable and u1 is a User, or "true".
 * <p/>
 */
public class UserPredicate extends Predicate {
  /**
   * The condition of this predicate
   */
  Predicate condition;
  /**
   * The user that is contained in this predicate. The user is not
   * known, i.e. a variable.
   */
  User user;

  /**
   * Create a <code>UserPredicate</code> with a user and a condition.
   */
  public UserPredicate(User u, Predicate c) {
    // The predicate is named after the user, so a null user throws here.
    super(u.getName());
    this.condition = c;
    this.user = u;
  }

  /**
   * Create a <code>UserPredicate</code> with a user and no condition.
   *
   * @param u The user. If its name is "USERS" then <code>solve()</code>
   *          will not contain a UserCondition.
   */
  public UserPredicate(User u) {
    this(u, null);
  }

  /**
   * Return the user
   */
  public User getUser() {
    return user;
  }

  /**
   * Set the user
   */
  public void setUser(User user) {
    this.user = user;
  }

  /**
   * Return the condition
   */
  public Predicate getCondition() {
    return condition;
  }

  /**
   * Set the condition
   */
  public void setCondition(Predicate condition) {
    this.condition = condition;
  }

  /**
   * Return the <code>Condition</code> that is represented in the userPredicate.
   * It is built from a list of "And"ed conditions that reflect the elements of the userPredicate:
   * 1. an expression of the form User=U (skipped if the user is USERS)
   * 2. the solved condition, if any.
   */
  public Object solve() {
    // The user USERS means any user, so it adds no UserCondition. If there is also no condition,
    // an empty list is passed to createAndCondition.
    Vector conditions = new Vector();
    if (!user.getName().equals("USERS"))
      conditions.addElement(new UserCondition(user));
    if (condition != null) {
      // The nested predicate is solved each time solve() is called.
      conditions.addElement(condition.solve());
    }
    return AndCondition.createAndCondition(conditions);
  }

  /**
   * Returns true if we do not have any userPredicate. In other words if
   * the name of the user is 'USERS' and the condition is <code>null</code> or TRUE
   */
  public boolean isNull() {
    // This agrees with solve(): here nothing restricts the user.
    return user.getName().equals("USERS") && (condition == null || condition instanceof TruePredicate);
  }

  public Class solveObject() {
    return Policy.getNEOOMLocal();
  }

  /**
   * Return a string representation of the predicate
   */
  public String toString() {
    // Calls condition.solve(), so every call to toString builds the nested condition again.
    return "(user=" + user + (condition != null ? " and " + condition.solve() : "") + ")";
  }
}
