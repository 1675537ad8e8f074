/*
 * Wraps a parsed Action so it can sit in a predicate tree: solve turns it into an ActionCondition,
 * except for the action named USE, which yields null and is reported by isNull as an empty
 * predicate. The protection checks look for named children on the action. USE or a toRDF child
 * counts as full metadata protection, and a basicObjRDF child counts as partial protection.
 */
package telnebex.server.acu.parser.predicate;

import telnebex.server.acu.parser.Policy;
import telnebex.server.acu.parser.condition.ActionCondition;
import telnebex.server.acu.parser.types.Action;

import org.apache.log4j.Logger;

/**
 * This predicate specifies an action that can be used solve a filter 
 */
public class ActionPredicate extends Predicate {
	private static Logger logger = Logger.getLogger(ActionPredicate.class);
	Action action;
	
	public ActionPredicate(Action action) {
		super(action.getName());
		this.action = action;
	}
	
	public Action getAction() {
		return action;
	}
    
    public void setAction(Action action) {
        this.action = action;
    }

	/**
	 * Solve the condition specified by the predicate. The generic "USE" action
	 * yields no condition.
	 */
	public Object solve() {
		// The name comparison is case-sensitive, so only the exact string USE is treated as the
		// generic action.
		if(!action.getName().equals("USE")){
			return new ActionCondition(action);
		}
		else{
			return null;
		}
	}
	
	public boolean hasChild(String child){
		return action.hasChild(child);
	}
	
	public boolean isNull(){
		return action.getName().equals("USE");
	}
	
	public boolean hasMetadataProtection(){
		boolean has=isNull() || hasChild("toRDF");
		logger.debug("[ActionPredicate][hasMetadataProtection]"+this+" --> "+has);
		return has;
	}
	
	public boolean hasPartialMetadataProtection(){
		boolean has=hasChild("basicObjRDF");
		logger.debug("[ActionPredicate][hasPartialMetadataProtection]"+this+" --> "+has);
		return has;
	}
	
	public boolean hasOperationProtection() {
		return true;
	}
	
	public Class solveObject(){
		return Policy.getNEOOMLocal();
	}
	
	public String toString(){
		return "(action="+action+")";
	}
}
