package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Policy;

import org.apache.log4j.Logger;

/**
 * Abstract base class for representation of predicates 
 * that specify logic conditions between other predicates (AND,OR)
 */
public abstract class LogicPredicate extends Predicate {

	private static Logger logger=Logger.getLogger(LogicPredicate.class);
	Predicate predicate1;
	Predicate predicate2;
	Class cls;
	
	/**
	 * Return representation of first predicate part in logic predicate 
	 */
	public Predicate getPredicate1() {
		return predicate1;
	}

    
    /**
     * Return representation of second predicate part in logic predicate 
     */
	public Predicate getPredicate2() {
		return predicate2;
	}
	
	/**
	 * A compound predicate protects metadata if either side does, for AND as well as OR.
	 */
	public boolean hasMetadataProtection() {
		return predicate1.hasMetadataProtection() || predicate2.hasMetadataProtection();
	}
	
	public boolean hasOperationProtection() {
		return predicate1.hasOperationProtection() || predicate2.hasOperationProtection();
	}
	
    /**
     * General constructor for logic predicate
     * @param type
     * @param predicate1
     * @param predicate2
     */
	public LogicPredicate(String type,Predicate predicate1,Predicate predicate2){
		super(type);
		logger.debug("LogicPredicate "+predicate1+" "+type+" "+predicate2);
		this.predicate1=predicate1;
		this.predicate2=predicate2;
	}
	
    /**
     * Finds out on which type of objects both predicates are defined on and 
     * selects the most specific one. 
     */
	public Class solveObject() {
		// Cached after the first call; a later change to either part is not reflected.
		if(cls!=null)
			return cls;
		Class neoom=Policy.getNEOOMLocal();
		Class cls1=predicate1.solveObject();
		Class cls2=predicate2.solveObject();
		// Equal classes are kept; the generic neoom class yields to the other side; two different
		// specific classes, e.g. A and B, fall back to neoom.
		if(cls1.equals(cls2))
			cls=cls1;
		else if(cls1.equals(neoom))
			cls=cls2;
		else if(cls2.equals(neoom))
			cls=cls1;
		else
			cls=neoom;
		return cls;
	}
}
