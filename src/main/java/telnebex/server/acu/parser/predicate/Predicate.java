package telnebex.server.acu.parser.predicate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnebex.server.acu.parser.Path;
import telnebex.server.acu.parser.Value;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

/**
 * A predicate is a 1st order logic formula with typed atomic formulas. For example,
 * USERS='u1' or USERS='u2' or USERS.OBJECTS.nr='0' (the value of the attribute nr in the <code>Obj</code> in the collection <code>OBJECTS</code> which is contained in the <code>UserFragment</code> is zero) 
 * are typed atomic predicates.
 * The solve() method solves the relevant type (<code>Predicate</code>) to a <code>Condition</code>.
 * 
 */
public abstract class Predicate {
  /** The logger. */
  private static Logger logger = Logger.getLogger(Predicate.class);

  /** States of a predicate (permission, restriction, partial) */
  public static final int PERMISSION = 0;
  /**
   * Compared by equality in isRestriction and isPartial, so a state is one of these values and
   * never a combination. A new predicate has state 0, which is PERMISSION.
   */
  public static final int RESTRICTION = 2;
  public static final int PARTIAL = 4;
  public static final int SIMPLE = 8;

  /**
   * Levels that define the precedence of objects.
   */
  public static final int NEUTRAL = 0;
  /**
   * Precedence levels, turned into text by solveLevel. They share numbers with the states above
   * and the operator codes below (RESTRICTED and NE are both 16), so an int alone does not tell
   * which group it belongs to.
   */
  public static final int PARTIALFREE = 2;
  public static final int PROTECTED = 4;
  public static final int FREE = 8;
  public static final int RESTRICTED = 16;

  /**
   * Operator codes returned by solveOperator and tested in solveAssertion.
   */
  public static final int GT = 20;
  public static final int GE = 21;
  public static final int LT = 17;
  public static final int LE = 18;
  public static final int EQ = 19;
  public static final int NE = 16;
  public static final int LIKE = 29;
  public static final int MATCH = 30;


  /**
   * Only NEUTRAL, PARTIALFREE, PROTECTED and FREE have their own names. Every other value,
   * including RESTRICTED and unknown numbers, gives "RESTRICTED".
   */
  public static String solveLevel(int level) {
    switch (level) {
      case NEUTRAL:
        return "NEUTRAL";
      case PARTIALFREE:
        return "PARTIALFREE";
      case PROTECTED:
        return "PROTECTED";
      case FREE:
        return "FREE";
      default:
        return "RESTRICTED";
    }
  }

  /** The name of the predicate */
  private String name;

  /** The state (restriction or permission) of the predicate */
  private int state;

  /**
   * Return the name of the predicate
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of the predicate
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set the state of the predicate (can be <code>PERMISSION</code> or <code>RESTRICTION</code>)
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * Construct a predicate with a name
   */
  public Predicate(String name) {
    this.name = name;
  }

  /**
   * Return a string containing the name of the predicate
   */
  public String toString() {
    return "Predicate '" + name + "'";
  }

  /**
   * Check if the predicate represents a restriction or not
   */
  public boolean isRestriction() {
    return state == RESTRICTION;
  }

  /**
   * Check if the predicate represents partial rights or not.
   */
  public boolean isPartial() {
    return (state == PARTIAL);
  }

  /**
   * Return a description of the predicate
   */
  public String getDescription() {
    return toString();
  }


  /**
   * Transform the predicate into a condition that can be solved.
   * For example, a <code>TypedAtomicPredicate</code>
   * whose name is (USERS='u1') is transformed into a <code>SimpleCondition</code>
   * whose name is (user="u1")
   */
  public abstract Object solve();

  /**
   * Return the top object of the predicate. 
   */
  public abstract Class solveObject();

  /**
   * Solve an operator string into its operator constant.
   */
  static public int solveOperator(String op) {
    // The symbols must match exactly, while LIKE and MATCH ignore case ("like" gives LIKE). Any
    // other text throws, and a null operator throws a NullPointerException.
    if (op.equals("="))
      return EQ;
    else if (op.equals("!="))
      return NE;
    else if (op.equals(">="))
      return GE;
    else if (op.equals("<="))
      return LE;
    else if (op.equals("<"))
      return LT;
    else if (op.equals(">"))
      return GT;
    else if (op.equalsIgnoreCase("LIKE"))
      return LIKE;
    else if (op.equalsIgnoreCase("MATCH"))
      return MATCH;
    else
      throw new RuntimeException(ServerTranslation.translate(819, new Object[]{op}));
  }

  /**
   * Check if there is any metadata protection in the group of predicates
   */
  public boolean hasMetadataProtection() {
    return false;
  }

  /**
   * Check if the group of predicates contains any partial metadata protection.
   */
  public boolean hasPartialMetadataProtection() {
    return false;
  }

  /**
   * Check if there is any operation protection in the group of predicates
   */
  public boolean hasOperationProtection() {
    return false;
  }

  /**
   * Null predicates are not supported; this always throws a RuntimeException.
   */
  static public Predicate solveNullPredicate(Object object) {
    logger.debug("solveNullPredicate(" + object + ")");
    // Always throws, so this never returns a predicate.
    throw new RuntimeException(ServerTranslation.translate(202, new Object[]{"solveNullPredicate"}));
  }

  /**
   * Return a predicate that contains the object (which should be an ACUObject),
   * the value (which should be an ACUObject or a constant) and the operator.
   */
  static public Predicate solveInPredicate(Object object, Value value, String operator) {
    logger.debug("solveInPredicate(" + object + "," + value + "," + operator + ")");
    // If both sides are Paths, the result is an in-predicate. If only the object is a Path, it is
    // an operator predicate. A Path on the value side alone is rejected. If neither side is a
    // Path, the expression is evaluated now and becomes TRUE or FALSE.
    if (object instanceof Path || value.getValue() instanceof Path) {
      if (object instanceof Path && value.getValue() instanceof Path) {
        return solveInPredicate((Path) object, (Path) value.getValue(), operator);
      } else {
        if (object instanceof Path)
          return solveOpPredicate((Path) object, value, operator);
        else
          throw new RuntimeException(ServerTranslation.translate(820, new Object[]{object + operator + value}));
      }
    } else {
      return solveAssertion(object, value, operator);
    }
  }

  /**
   * Return a predicate that represents the assertion that the object is in the value
   */
  static private Predicate solveAssertion(Object object, Object value, String operator) {
    logger.debug("solveAssertion(" + object + "," + value + "," + operator + ")");
    // Both sides must have the same runtime class, so Integer against Long throws. A null object
    // or value throws a NullPointerException.
    if (value.getClass().getName().equals(object.getClass().getName())) {
      int op = solveOperator(operator);
      // Operators with no branch below, such as MATCH, fall through and give FalsePredicate.
      if (value instanceof Comparable && object instanceof Comparable) {
        if (op == EQ) {
          if (((Comparable) object).compareTo(value) == 0)
            return new TruePredicate();
        } else if (op == NE) {
          if (((Comparable) object).compareTo(value) != 0)
            return new TruePredicate();
        } else if (op == GT) {
          if (((Comparable) object).compareTo(value) > 0)
            return new TruePredicate();
        } else if (op == GE) {
          if (((Comparable) object).compareTo(value) >= 0)
            return new TruePredicate();
        } else if (op == LT) {
          if (((Comparable) object).compareTo(value) < 0)
            return new TruePredicate();
        } else if (op == LE) {
          if (((Comparable) object).compareTo(value) <= 0)
            return new TruePredicate();
        } else if (op == LIKE) {
          // LIKE is a Java regular expression that must match the whole string, not SQL wildcards.
          // "abc" LIKE "a.*" is TRUE and "abc" LIKE "a%" is FALSE.
          if (value instanceof String && object instanceof String) {
            String regEx = (String) value;
            boolean match = match((String) object, regEx);
            if (match)
              return new TruePredicate();
          }
        }
        return new FalsePredicate();
      }  // end compareTo
      else {
        // Values that are not Comparable only support = and != through equals(). Every other
        // operator gives FALSE.
        if (op == EQ) {
          return value.equals(object) ? new TruePredicate() : (Predicate) new FalsePredicate();
        } else if (op == NE) {
          return !value.equals(object) ? new TruePredicate() : (Predicate) new FalsePredicate();
        }
        return new FalsePredicate();
      }
    }
    throw new RuntimeException(ServerTranslation.translate(820, new Object[]{object + operator + value}));
  }

  /**
   * Return a <code>OPPredicate</code> that contains the object (which should be a <code>Path</code>),
   * the value (which should be a <code>Value</code>) and the operator.
   */
  static private Predicate solveOpPredicate(Path object, Value value, String operator) {
    // A Type value is checked by the class it stands for, and any other value by its runtime
    // class.
    checkClasses(object.getReturnType(), solveClass(value.getValue()), "Objects are not compatible in " + object + operator + value);
    return new OPPredicate(object, operator, value.getValue());
  }


  /**
   * Return the class of the argument ACUObject
   */
  static Class solveClass(Object object) {
    if (object instanceof Type)
      return ((Type) object).solveClass();
    else
      return object.getClass();
  }

  /**
   * Return a predicate that contains the object (which should be an ACUObject),
   * the value (which should be an ACUObject or a constant) and the operator
   */
  static public Predicate solveInPredicate(Path object, Path value, String operator) {
    logger.debug("solveInPredicate(" + object + "," + value + "," + operator + ")2");
    logger.debug("object.getPath()=" + object.getPath());
    logger.debug("value.getPath() =" + value.getPath());
    // The cases depend on which sides carry a sub-path. In the mixed cases the side with the path
    // always goes first.
    if (object.getPath() != null && value.getPath() != null) {
      // Both Paths have a Path and need to be checked for consistency
      checkCompatibility(object, value, "root classes not compatible in " + object + operator + value);
      return new ComplexInPredicate(object, value, operator);
    } else if (object.getPath() == null && value.getPath() == null) {
      // Both Paths have no Path and need to be checked for consistency before being solved
      if (!operator.equals("="))
        throw new RuntimeException(ServerTranslation.translate(821, new Object[]{operator}));
      Type obj = (Type) object.getRoot();
      Type val = (Type) value.getRoot();
      logger.debug("Checking compatibillity of: " + obj + " and " + val);
      // The spaces must be equal strings. The classes must then be assignable in one direction or
      // the other.
      checkCompatibility(obj.getSpace(),val.getSpace(),"Objects are not compatible in " + object + operator + value);
      checkCompatibility(obj.solveClass(),val.solveClass(),"Classes are not compatible in " + object + operator + value);
      logger.debug("Done checking compatibillity of: " + obj + " and " + val);
      // If val is an ancestor of obj, the relation is already known to hold. Otherwise it is left
      // to SimplePathInPredicate.
      if (descend(obj, val))
        return operator.equals("=") ? (Predicate) new TruePredicate() : new FalsePredicate();
      else
        return new SimplePathInPredicate(obj, val);
    } else if (object.getPath() != null) {
      return solvePathInPredicate(object, value, operator);
    } else if (value.getPath() != null) {
      // The arguments are swapped so that the Path with a path always comes first. The operator
      // only goes into the error message.
      return solvePathInPredicate(value, object, operator);
    }
    return null;
  }

  /**
   * Solve a predicate of the type "object in ID" where "object" is a <code>Path</code> and value
   * is a <code>Type</code>. For example, tu=x (x=a)
   * @param object The element (a <code>Path<code>) that contains the path
   * @param value The element (a <code>Type</code>) that should be contained in the path
   * @param operator Either '=' or '!=' (only used in the error message)
   */
  static private Predicate solvePathInPredicate(Path object, Path value, String operator) {
    Type val = (Type) value.getRoot();
    Class cls1 = object.getReturnType();
    Class cls2 = val.solveClass();
    checkClasses(cls1, cls2, "Objects are not compatible in " + object + "[" + cls1 + "]" + operator + value + "[" + cls2 + "]");
    return new PathInPredicate(object, val);
  }

  /**
   * Throw a Runtime if the spaces of the two elemnts are not equal.
   */
  private static void checkCompatibility(String first, String second, String message) throws RuntimeException {
    if (!first.equals(second)) {
      logger.error("Not compatible (" + first + "," + second + "): " + message);
      throw new RuntimeException(message);
    }
  }


  /**
   * Throw a Runtime if two classes are not compatible
   */
  private static void checkCompatibility(Class root1, Class root2, String message) throws RuntimeException {
    // A null class on either side always counts as not compatible.
    if (null != root1 && null != root2 && (root1.isAssignableFrom(root2) || root2.isAssignableFrom(root1)))
      return;
    logger.error("Not compatible (" + (root1 != null ? root1.getCanonicalName() : "null") + "," + (root2 != null ? root2.getCanonicalName() : "null") + ": " + message);
    throw new RuntimeException(message+"{"+root1+","+root2+"}");
  }

  /**
   * Throw a Runtime if the two paths are not compatible
   */
  private static void checkCompatibility(Path path1, Path path2, String message) throws RuntimeException {
    logger.debug("checkCompatibility(" + path1 + "," + path2 + "), " + message);
    Class root1 = ((Type) path1.getRoot()).solveClass();
    Class root2 = ((Type) path2.getRoot()).solveClass();
    // The root classes may be unrelated only if either one is an ACU object. The return types are
    // always checked afterwards.
    if (!root1.isAssignableFrom(root2) && !root2.isAssignableFrom(root1) &&
            !Condition.isAcuObject(root2) && !Condition.isAcuObject(root1)) {
      logger.error("Not compatible (" + path1 + "," + path2 + "): " + message);
      throw new RuntimeException(message+"{"+root1+","+root2+"}");
    }
    Class cls1 = path1.getReturnType();
    Class cls2 = path2.getReturnType();
    checkClasses(cls1, cls2, message);
  }

  /**
   * Throw a RuntimeException if the two classes are not compatible
   */
  private static void checkClasses(Class cls1, Class cls2, String message) {
    // Passes if one class is assignable to the other, or if a primitive meets its wrapper: int
    // against Integer passes, int against long fails.
    if (cls1.isPrimitive() && cls2.isPrimitive()) {
      logger.debug(cls1 + " and " + cls2 + " are both primitive");
      if (cls1.equals(cls2))
        return;
    }
    if (cls1.isPrimitive()) {
      logger.debug(cls1 + " is primitive ");
      if (cls1.equals(getPrimitive(cls2))) {
        return;
      }
    }
    if (cls2.isPrimitive()) {
      logger.debug(cls2 + " is primitive ");
      if (cls2.equals(getPrimitive(cls1))) {
        return;
      }
    }
    if (cls1.isAssignableFrom(cls2)) {
      logger.debug(cls1 + " is Assignable From" + cls2);
      return;
    } else if (cls2.isAssignableFrom(cls1)) {
      logger.debug(cls2 + " is Assignable From" + cls1);
      return;
    }
    logger.error(message);
    throw new RuntimeException(message);
  }

  /**
   * Return the primitive class that corresponds to the argument object
   * @param cls The Object
   */
  private static Class getPrimitive(Class cls) {
    if (cls.equals(Boolean.class))
      return Boolean.TYPE;
    if (cls.equals(Character.class))
      return Character.TYPE;
    if (cls.equals(Long.class))
      return Long.TYPE;
    if (cls.equals(Short.class))
      return Short.TYPE;
    if (cls.equals(Byte.class))
      return Byte.TYPE;
    if (cls.equals(Void.class))
      return Void.TYPE;
    if (cls.equals(Float.class))
      return Float.TYPE;
    if (cls.equals(Double.class))
      return Double.TYPE;
    if (cls.equals(Integer.class))
      return Integer.TYPE;
    // Any class not listed above has no primitive and gives null.
    return null;
  }

  /**
   * Check whether parent is part of the hierarchy of child.
   */
  private static boolean descend(Type child, Type parent) {
    // Searches parents depth-first, at any depth. The parent graph must have no cycles, or the
    // recursion never ends.
    if (child.getParents().contains(parent))
      return true;
    else {
      for (int i = 0; i < child.getParents().size(); i++) {
        Type ancestor = (Type) child.getParents().elementAt(i);
        if (descend(ancestor, parent))
          return true;
      }
    }
    return false;
  }

  /**
   * Compiles the pattern on every call. The whole string must match, and an invalid pattern throws
   * PatternSyntaxException.
   */
  private static boolean match(String str, String regEx) {
    // Compile regular expression
    Pattern p = Pattern.compile(regEx);
    // Determine if there is an exact match
    Matcher m = p.matcher(str);
    return m.matches();
  }
}
