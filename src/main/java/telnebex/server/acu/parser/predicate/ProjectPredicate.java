package telnebex.server.acu.parser.predicate;

import java.util.Vector;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.ProjectCondition;
import telnebex.server.acu.parser.types.Project;

/**
 * The predicate "PROJECT=..." , i.e. a project. This
 * predicate has the following structure
 * project AND condition
 * where project can be anything of the form p=p1 where p is a Variable and p1 is a Project, or "true".
 *
 */

public class ProjectPredicate extends Predicate {
    /**
 * The condition of this predicate
 */
Predicate condition;
    /**
 * The project that is contained in this predicate. The project is not
 * known, i.e. a variable.
 */
Project project;

    /**
 * Create a <code>ProjectPredicate</code> with a project and a condition.
 */
public ProjectPredicate(Project project, Predicate c) {
    // The predicate is named after the project, so a null project throws here.
    super(project.getName());
    condition = c;
    this.project = project;
}

    /**
 * Create a <code>ProjectPredicate</code> with a project and no condition.
 * @param project The project. If its name is "PROJECTS" then <code>solve()</code>
 * will not contain a ProjectCondition.
 */
public ProjectPredicate(Project project) {
    this(project, null);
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
 * Return the project
 */
public Project getProject() {
    return project;
}

    /**
 * Set the project
 */
public void setProject(Project project) {
    this.project = project;
}

    /**
 * Return the <code>Condition</code> that is represented in the projectPredicate.
 * It is built from a list of "And"ed conditions that reflect the elements of the projectPredicate:
 * 1. an expression of the form Project=P (skipped if the project is PROJECTS)
 * 2. the solved condition, if any.
 */
public Object solve() {
    // The project PROJECTS means any project, so it adds no ProjectCondition. If there is also no
    // condition, an empty list is passed to createAndCondition.
    Vector conditions = new Vector();
    if (!project.getName().equals("PROJECTS"))
        conditions.addElement(new ProjectCondition(project));
    if (condition != null) {
        // The nested predicate is solved each time solve() is called.
        conditions.addElement(condition.solve());
    }
    return AndCondition.createAndCondition(conditions);
}

    /**
 * Returns true if we do not have any projectPredicate. In other words if
 * the name of the project is 'PROJECTS' and the condition is <code>null</code> or TRUE
 */
public boolean isNull() {
    // This agrees with solve(): here nothing restricts the project.
    return project.getName().equals("PROJECTS") && (condition == null || condition instanceof TruePredicate);
}

    public Class solveObject() {
        return Policy.getNEOOMLocal();
    }

    /**
 * Return a string representation of the predicate
 */
public String toString() {
    // Calls condition.solve(), so every call to toString builds the nested condition again.
    return "(project=" + project + (condition != null ? " and " + condition.solve() : "") + ")";
}
}
