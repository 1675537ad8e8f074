/*
 * Compares a property path on one object with a property path on another using a textual operator.
 * The result is a ComplexPropertyCondition that carries both root classes, both solved paths and
 * the operator code. The constructor rejects a MATCH comparison whose root classes are not both
 * ACU objects, unless both paths are methods. solveObject picks the class the predicate applies to
 * and caches it.
 */
package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Path;
import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.ComplexPropertyCondition;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

/**
 * Representation of a predicate that is based on a comparison between a variable of an 
 * object against another variable.
 */
public class ComplexInPredicate extends Predicate {

	private static Logger logger=Logger.getLogger(ComplexInPredicate.class);
	Path object;
	Path value;
	String op;
	
	Class cls;
	public ComplexInPredicate(Path object,Path value,String op){
		super(object+op+value);
		logger.debug("ComplexInPredicate("+object+","+value+","+op+")");
		this.object=object;
		this.value=value;
		this.op=op;
		// For MATCH, when at least one side is not a method, both roots must be ACU objects;
		// otherwise construction fails with translated message 816.
		if(solveOperator(op)==MATCH){
			if(!object.isMethod() || !value.isMethod()) {			
				Class cls=((Type)object.getRoot()).solveClass();
				Class cls2=((Type)value.getRoot()).solveClass();
				logger.debug(cls+">"+Condition.isAcuObject(cls)+":"+cls2+">"+Condition.isAcuObject(cls2));
				if(!Condition.isAcuObject(cls) || !Condition.isAcuObject(cls2))
					throw new RuntimeException(ServerTranslation.translate(816,new Object[]{object,value}));
			}
		}
	}
	
	/**
	 * Solve the condition specified by the predicate as a comparison of both paths.
	 */
	public Object solve() {
		Object[] arg1=object.solve();
		Object[] arg2=value.solve();
		int operator=solveOperator(op);
		return new ComplexPropertyCondition(solveFirstObject(),arg1,solveSecondObject(),arg2,operator);
	}
	
	public Class solveObject(){
		// The result is cached in cls after the first call, so later changes to the paths are not
		// reflected.
		if(cls!=null)
			return cls;
		cls=((Type)object.getRoot()).solveClass();
		Class cls2=((Type)value.getRoot()).solveClass();
		// Trace: if only the first root is an ACU object, the next test swaps in the second root's
		// class. If the first root is not an ACU object, its own class is kept.
		if(Condition.isAcuObject(cls) && Condition.isAcuObject(cls2))
			cls=Policy.getNEOOMLocal();
		if(Condition.isAcuObject(cls))
			cls=cls2;
		return cls;
	}
	
	public Class solveFirstObject(){
		return ((Type)object.getRoot()).solveClass();
	}
	
	public Class solveSecondObject(){
		return ((Type)value.getRoot()).solveClass();
	}
	
	public String toString(){
		return "("+object+op+value+")";
	}
}
