package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.ActionCondition;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.ObjectCondition;
import telnebex.server.acu.parser.condition.ProjectCondition;
import telnebex.server.acu.parser.condition.PurposeCondition;
import telnebex.server.acu.parser.condition.UserCondition;
import telnebex.server.acu.parser.types.Action;
import telnebex.server.acu.parser.types.Obj;
import telnebex.server.acu.parser.types.Project;
import telnebex.server.acu.parser.types.Purpose;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.acu.parser.types.User;
import telnebex.server.translation.ServerTranslation;

/**
 * This predicate contains the assertion something of the type USERS IS u where u is
 * a variable to be solved.
 *
 */
public class SimplePathInPredicate extends Predicate {
    /**
 * The variable of the expression
 */
Type variable;
    /**
 * The value of the expression
 */
Type value;

    /**
 * Cached class
 */
Class cls;

    /**
 * Create a SimplePathInPredicate with a value and a variable
 */
public SimplePathInPredicate(Type variable, Type value) {
    // The name is built from both Types' toString and stays fixed even if the fields change.
    super(variable + " IS " + value);
    this.variable = variable;
    this.value = value;
}


    /**
 * Return the <code>Condition</code> defined by this <code>Predicate</code>,
 * depending on the space of the value:
 * USE gives an <code>ActionCondition</code>, USERS a <code>UserCondition</code>,
 * PROJECTS a <code>ProjectCondition</code>, PURPOSES a <code>PurposeCondition</code>
 * and OBJECTS an <code>ObjectCondition</code>.
 */
public Object solve() {
    // The value's space decides which condition is built. The cast requires the value's class to
    // match its space, for example a User for USERS, or it throws ClassCastException. An unknown
    // space throws.
    String space = value.getSpace();
    if (space.equals("USE")) {
        return new ActionCondition((Action) value);
    } else if (space.equals("USERS")) {
        return new UserCondition((User) value);
    } else if (space.equals("PROJECTS")) {
        return new ProjectCondition((Project) value);
    } else if (space.equals("PURPOSES")) {
        return new PurposeCondition((Purpose) value);
    } else if (space.equals("OBJECTS")) {
        return new ObjectCondition((Obj) value);
    } else
        throw new RuntimeException(ServerTranslation.translate(818, new Object[]{space}));
}

    /**
 * Return a string representation of the predicate
 */

public String toString() {
    return "(" + variable + "=" + value + ")";
}

    public Class solveObject() {
        // Computed on the first call and reused. There is no setter for variable, so the cached
        // value stays valid.
        if (cls != null) return cls;
        cls = variable.solveClass();
        // ACU objects are represented by the local NEOOM class
        if (Condition.isAcuObject(cls)) {
            cls = Policy.getNEOOMLocal();
        }
        return cls;
    }
}
