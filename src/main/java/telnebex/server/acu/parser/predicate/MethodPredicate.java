/*
 * Turns a boolean-returning path into a MethodCondition on the path root's class. The constructor
 * refuses any path whose return type name is neither boolean nor java.lang.Boolean, failing with
 * message 817.
 */
package telnebex.server.acu.parser.predicate;

import telnebex.api.utils.StringUtils;
import telnebex.server.acu.parser.Path;
import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.MethodCondition;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;

public class MethodPredicate extends Predicate {
	
	Path path;
	Class cls;
	public MethodPredicate(Path path) {
		super(path.toString());
		Class returnType=path.getReturnType();
		// only paths returning a boolean can serve as a predicate
		if(!returnType.getName().equalsIgnoreCase("boolean") &&
           !returnType.getName().equalsIgnoreCase(Boolean.class.getName()))
			throw new RuntimeException(ServerTranslation.translate(817,new Object[]{path,returnType}));
		this.path=path;
	}

	public Class solveObject() {
		if(cls!=null)
			return cls;
		// ACU object roots are widened to the NEOOM local class, and the choice is cached in cls
		// after the first call.
		cls=((Type)path.getRoot()).solveClass();
		if(Condition.isAcuObject(cls))
			cls=Policy.getNEOOMLocal();
		return cls;
	}

	public Object solve() {
		path.solve();
		return new MethodCondition(((Type)path.getRoot()).solveClass(),path.solve());
	}
	
	public String toString(){
		// Shows the solved path elements through StringUtils rather than the root type.
		return "("+StringUtils.toString(path.solve())+")";
	}

    
}
