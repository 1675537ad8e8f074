/*
 * Tests that a path belongs to a given typed value, choosing the condition by the value's space.
 * USE gives an ActionCondition, USERS a UserCondition, PROJECTS a ProjectCondition and PURPOSES a
 * PurposeCondition. OBJECTS gives an ObjectCondition built from the path's root class and solved
 * path. Any other space fails with message 818, and solveObject maps ACU object roots to the NEOOM
 * local class and caches the result.
 */
package telnebex.server.acu.parser.predicate;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.Path;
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
 * This predicate specifies that a path must be a member of the space 
 * of the specified value
 */
public class PathInPredicate extends Predicate {
	
	Path variable;
	Type value;
	Class cls;
	public PathInPredicate(Path variable,Type value){
		super(variable+" in "+value);
		this.variable=variable;
		this.value=value;
	}
	
	/**
	 * Solve the condition specified by the predicate, depending on the space of the value.
	 */
	public Object solve() {		
		String space=value.getSpace();
		// The path and root class are solved before the branch, so even spaces that ignore them
		// still call solve and solveClass.
		Object[] methods=variable.solve();
		Class cls=((Type)variable.getRoot()).solveClass();
		// Each branch casts value to the type matching its space, so a value whose class does not
		// match raises ClassCastException.
		if(space.equals("USE"))
			return new ActionCondition((Action)value);
		else if(space.equals("USERS"))
			return new UserCondition((User)value);
		else if(space.equals("PROJECTS"))
			return new ProjectCondition((Project)value);
		else if(space.equals("PURPOSES"))
			return new PurposeCondition((Purpose)value);
		else if(space.equals("OBJECTS"))
			return new ObjectCondition(cls,(Obj)value,methods);
		else
            throw new RuntimeException(ServerTranslation.translate(818,new Object[]{space}));		
	}
	
	public String toString(){
		return "("+StringUtils.toString(variable.solve())+"="+value+")";
	}

	/**
	 * The result is cached in the cls field after the first call.
	 */
	public Class solveObject() {
		if(cls!=null)
			return cls;
		cls=((Type)variable.getRoot()).solveClass();
		if(Condition.isAcuObject(cls))
			cls=Policy.getNEOOMLocal();
		return cls;
	}
}
