/*
 * Describes an object-based rule built from an Obj, an optional accessed-property path and an
 * optional nested predicate, which solve combines with AND. A non-root object contributes an
 * ObjectCondition, and a path contributes a GetObjectCondition on the path's root Obj. The nested
 * predicate contributes its own solved condition, and AndCondition.createAndCondition merges
 * whatever was gathered. isNull reports the unrestricted case: a root object with no path and
 * either no condition or only a TruePredicate.
 */
package telnebex.server.acu.parser.predicate;

import java.util.Vector;

import telnebex.server.acu.parser.Path;
import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.GetObjectCondition;
import telnebex.server.acu.parser.condition.ObjectCondition;
import telnebex.server.acu.parser.types.Obj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Representation of a predicate that specifies an object based condition 
 */
public class ObjectPredicate extends Predicate {

	private static Log logger=LogFactory.getLog(ObjectPredicate.class);
	Predicate condition;
	Obj obj;
	Path path;
	Class cls;
	public ObjectPredicate(Obj obj,Predicate condition) {
		this(obj,null,condition);
	}
	
	public ObjectPredicate(Obj obj,Path path,Predicate condition) {				
		// The predicate name is the object name, followed by a slash and the path when one is
		// given.
		super(obj.getName()+((path==null)? "":"/"+path));
		this.path=path;
		this.obj=obj;
		this.condition=condition;
	}
	
	public ObjectPredicate(Obj obj){
		this(obj,null,null);
	}
	
	public Predicate getCondition() {
		return condition;
	}
    
    
    public void setCondition(Predicate condition) {
        this.condition = condition;
    }

	public Obj getObj(){
		return obj;
	}
    
    
    public void setObj(Obj obj) {
        this.obj = obj;
    }

    
	
	public Path getPath() {
		return path;
	}
    
    
    public void setPath(Path path) {
        this.path = path;
    }

	public Class solveObject() {
		// The class comes only from the Obj and is cached, so a setObj after the first call does
		// not change it.
		if(cls==null)
			cls=obj.solveClass();
		return cls;
	}
	
	/**
	 * Solve the condition specified by the predicate as the AND of its object, 
	 * path and inner conditions.
	 */
	public Object solve(){
		Vector conditions=new Vector();
		if(!obj.isRoot()){
			conditions.addElement(new ObjectCondition(obj));
		}
		if(path!=null){
			conditions.addElement(new GetObjectCondition(getObject(path)));
		}
		if(condition!=null){
			conditions.addElement(condition.solve());
		}
		return AndCondition.createAndCondition(conditions);
	}
	public boolean isNull() {
		return obj.isRoot()&&path==null&&(condition==null||condition instanceof TruePredicate);
	}
	
	Obj getObject(Path path){
		logger.debug("Path "+path);
		return (Obj)path.getRoot();
	}

	public String toString(){
		// Printing the nested condition calls its solve, so toString builds condition objects.
		return "(object="+obj+((path!=null)? " and accessedProperty="+getObject(path):"")+
		(condition!=null? (" and "+condition.solve()): "") +")";
	}
	
}
