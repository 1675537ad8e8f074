/*
 * Compares one property path with a fixed value using a textual operator. It builds a
 * SimplePropertyCondition from the path root's class, the solved path, the value and the operator
 * code. For a MATCH operator on a non-method path, the constructor requires the root class to be
 * an ACU object. solveObject reports the class the predicate applies to and caches it.
 */
package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Path;
import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.SimplePropertyCondition;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

/**
 * Predicate solving all operations that requires a path, a binary operator and a value 
 */
public class OPPredicate extends Predicate {

	private static Logger logger = Logger.getLogger(OPPredicate.class);
	String op;
    Object value;
    Path variable;
    Class cls;
    
    
    /**
     * @param variable
     * @param op
     * @param value
     */
    public OPPredicate(Path variable, String op,Object value) {
        super(variable+op+value);
        logger.debug("OPPredicate("+variable+","+op+","+value+")");
        this.variable=variable;
        this.value=value;
        this.op=op;
        // Only MATCH is checked here. Method paths skip the check, and any other root class fails
        // with message 816.
        if(solveOperator(op)==MATCH) {
            if(!variable.isMethod()) {
                Class cls=((Type)variable.getRoot()).solveClass();
                logger.debug(cls+">"+Condition.isAcuObject(cls));
                if(!Condition.isAcuObject(cls)){
                    throw new RuntimeException(ServerTranslation.translate(816,new Object[]{variable,value}));
                }
            }
        }
    }

    
    
    
    /**
     * Solve the condition specified by the predicate as a comparison of the path against the value.
     */
	public Object solve() {
		Object[] arg1=variable.solve();
		int operator=solveOperator(op);
		return new SimplePropertyCondition(((Type)variable.getRoot()).solveClass(),arg1,value,operator);
	}
	
	public Class solveObject() {
		if(cls!=null)
			return cls;
		// ACU object roots map to the NEOOM local class, while other roots keep their own class;
		// the result is cached after the first call.
		cls=((Type)variable.getRoot()).solveClass();
		if(Condition.isAcuObject(cls))
			cls=Policy.getNEOOMLocal();
		return cls;
	}
    
    public String toString() {
        return "("+variable+op+value+")";
    }

}
