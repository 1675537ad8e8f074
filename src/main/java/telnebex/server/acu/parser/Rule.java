/*
 * Turns one access rule (optional user, project, action, object and purpose predicates plus an
 * optional condition predicate) into a combined Condition tree, a generated implementation text,
 * the class it must be protected on, and a metadata protection level. solve() builds the tree and
 * the text, and getInternalClass and getFinalCondition call it lazily. solveObject and
 * getMetadataProtectionLevel cache their results in cls and metadataProtectionLevel. toString
 * calls getMetadataProtectionLevel, so printing or debug-logging a rule computes and caches its
 * level; toFullString builds a readable description of the same logic.
 */
package telnebex.server.acu.parser;

import java.util.Vector;

import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.NotCondition;
import telnebex.server.acu.parser.condition.OrCondition;
import telnebex.server.acu.parser.condition.TrueCondition;
import telnebex.server.acu.parser.predicate.ActionPredicate;
import telnebex.server.acu.parser.predicate.LogicPredicate;
import telnebex.server.acu.parser.predicate.ObjectPredicate;
import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.acu.parser.predicate.ProjectPredicate;
import telnebex.server.acu.parser.predicate.PurposePredicate;
import telnebex.server.acu.parser.predicate.TruePredicate;
import telnebex.server.acu.parser.predicate.UserPredicate;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

public class Rule {

  /**
   * Every debug line here prints the rule through toString, which also computes the protection
   * level.
   */
  private static Logger logger = Logger.getLogger(Rule.class);

  /**
   * Both constructors prefix this with "Restriction " or "Permission ".
   */
  String name;
  UserPredicate user;
  ProjectPredicate project;
  ActionPredicate action;
  ObjectPredicate object;
  PurposePredicate purpose;
  Predicate condition;

  /**
   * Set true by the two-argument constructor and false by the full one; nothing in this class
   * reads it.
   */
  boolean isSimple;

  /**
   * Implementation text from the last solve(); getInternalClass treats null as "not solved yet".
   */
  String internalClass;

  /**
   * Cache filled by the getters, not by solve(), which uses a local of the same name.
   */
  Condition finalCondition;

  Class cls;
  Integer metadataProtectionLevel;

  public Predicate getCondition() {
    return condition;
  }

  public void setCondition(Predicate condition) {
    this.condition = condition;
  }

  public ActionPredicate getAction() {
    return action;
  }

  public void setAction(ActionPredicate action) {
    this.action = action;
  }

  public ObjectPredicate getObject() {
    return object;
  }

  public void setObject(ObjectPredicate object) {
    this.object = object;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public ProjectPredicate getProject() {
    return project;
  }

  public void setProject(ProjectPredicate project) {
    this.project = project;
  }

  public PurposePredicate getPurpose() {
    return purpose;
  }

  public void setPurpose(PurposePredicate purpose) {
    this.purpose = purpose;
  }

  public UserPredicate getUser() {
    return user;
  }

  public void setUser(UserPredicate user) {
    this.user = user;
  }
  
  /**
   * Restriction and partial status both come from the condition predicate; a rule without a
   * condition is a plain, non-partial permission.
   */
  public boolean isRestriction() {
    return (condition!=null?condition.isRestriction():false);
  }
  
  public boolean isPartial() {
    return (condition!=null?condition.isPartial():false);
  }
  
  
  /**
   * The condition is assigned first because the name prefix depends on isRestriction(); for
   * example, name "R1" with a restricting condition becomes "Restriction R1".
   */
  public Rule(String name, Predicate condition) {
    this.condition=condition;
    if (isRestriction()) this.name="Restriction "+name;
    else this.name="Permission "+name;
    isSimple=true;
  }
  
  /**
   * As in the other constructor, the condition must be set before the name is built.
   */
  public Rule(String name, UserPredicate user, ProjectPredicate project,  ActionPredicate action, 
      ObjectPredicate object, PurposePredicate purpose, Predicate condition) {
    this.user=user;
    this.project=project;
    this.action=action;
    this.object=object;
    this.purpose=purpose;
    this.condition=condition;
    
    if (isRestriction()) this.name="Restriction "+name;
    else this.name="Permission "+name;
    
    isSimple=false;
  }

  
  
  /**
   * Each non-null declaration predicate is solved in the order action, user, object, project,
   * purpose; predicates solving to null are skipped. The results are ANDed into a declaration,
   * which is negated for restrictions. The solved condition is negated when partial. Both are then
   * joined with OR for restrictions and AND for permissions. Example: a restriction with a user
   * and a condition gives Or(Not(And(userCond)), condCond).
   */
  public Object solve() {
    
    internalClass="";
    StringBuffer implementation=new StringBuffer();
    Vector conditions=new Vector();
    Condition tmpCond=null;
    
    // Implementation fragments are appended in the same order as the conditions, after a leading
    // blank pair of lines.
    implementation.append("\n\n");
    if (action!=null && (tmpCond=(Condition)action.solve())!=null) {
      conditions.addElement(tmpCond);
      implementation.append(tmpCond.getImplementation());
    }
    
    if (user!=null && (tmpCond=(Condition)user.solve())!=null) {
      conditions.addElement(tmpCond);
      implementation.append(tmpCond.getImplementation());
    }
    
    if (object!=null && (tmpCond=(Condition)object.solve())!=null) {
      conditions.addElement(tmpCond);
      implementation.append(tmpCond.getImplementation());
    }
    
    if (project!=null && (tmpCond=(Condition)project.solve())!=null) {
      conditions.addElement(tmpCond);
      implementation.append(tmpCond.getImplementation());
    }
    
    if (purpose!=null && (tmpCond=(Condition)purpose.solve())!=null) {
      conditions.addElement(tmpCond);
      implementation.append(tmpCond.getImplementation());
    }

    // The null check below covers a null declaration, so later steps never wrap or add one.
    Condition declaration=AndCondition.createAndCondition(conditions);
    
    if (isRestriction() && declaration!=null) {
      declaration=new NotCondition(declaration);
    }
    
    Condition finalCondition=null;
    
    // solve() on a present condition must return non-null, because its implementation is read
    // directly.
    if (condition!=null) {
      finalCondition=(Condition)condition.solve();
      implementation.append(finalCondition.getImplementation());
    }

    // Captured before the partial negation, so the text holds only the solved fragments.
    internalClass=implementation.toString();
    
    //PARTIAL
    if (isPartial()) finalCondition=new NotCondition(finalCondition);
    conditions=new Vector();
    if (declaration!=null) conditions.add(declaration);
    if (finalCondition!=null) conditions.add(finalCondition);
    
    // With no declaration and no condition the rule constrains nothing.
    if (conditions.isEmpty()) return new TrueCondition();
    
    Condition toReturn=null;
    
    if (this.isRestriction()) toReturn=OrCondition.createOrCondition(conditions);
    else  toReturn=AndCondition.createAndCondition(conditions);
    return toReturn;
    
  }
  
  /**
   * solve() sets internalClass as a side effect; the returned tree is also cached in
   * finalCondition.
   */
  public String getInternalClass() {
    if (internalClass==null)
      finalCondition=(Condition)solve();
    return internalClass;
  }

  /**
   * solve() builds a new tree on each call, so this getter is what keeps a single shared instance.
   */
  public Condition getFinalCondition() {
    if (finalCondition==null)
      finalCondition=(Condition)solve();
    return finalCondition;
  }

  /**
   * This operation states what is the metadata object where this rule
   * should be protected. If it cannot be determine a simple object, 
   * NEOM local (i.e the server) is returned. It is required to state, in the object
   * predicate and in the condition, the objects against the rule is meant to be evaluated.
   * 
   * Therefore, an acceptable default for the object rule is back to the original procedure
   * for which the rule can be evaluated anywhere in the system. For the parser, this is
   * NEOM local.  
   * 
   * */
  public Class solveObject() {
    // Computed once; the debug line prints the rule, so it also fixes the protection level.
    if (cls==null)
      cls=getObjectClass();
    logger.debug("["+this+"] object = "+cls);
    return cls;
  }

  public Class getObjectClass() {
    
    // Example: object resolving to A and condition resolving to an ACU object gives A. Both ACU
    // objects raise error 972. Two different classes where neither is NEOM local nor an ACU object
    // raise error 822.
    if (object==null && condition==null) return Policy.getNEOOMLocal();
    
    if (condition==null)
      return object.solveObject();
    
    if (object==null) {
      Class cls=condition.solveObject();
      // A condition that only refers to ACU objects cannot pick a target, so the rule falls back
      // to NEOM local.
      if (Condition.isAcuObject(cls)) return Policy.getNEOOMLocal();
      else return cls;
    }
    
    Class cls1=object.solveObject();
    Class cls2=condition.solveObject();
    
    logger.debug("["+this+"] objects: "+cls1+" "+cls2);
    
    if (Condition.isAcuObject(cls1) && Condition.isAcuObject(cls2))
      throw new RuntimeException(ServerTranslation.translate(972, new Object[] {toString()} ));
    
    if (cls1.equals(cls2)) return cls1;
    
    if (cls1.equals(Policy.getNEOOMLocal())) 
      return Condition.isAcuObject(cls2)?cls1:cls2;
    
    if (cls2.equals(Policy.getNEOOMLocal())) 
      return Condition.isAcuObject(cls1)?cls2:cls1;
    
    // Equal classes already returned above, so this test always holds here.
    if (!cls2.equals(cls1)) {
      if (Condition.isAcuObject(cls1)) return cls2;
      if (Condition.isAcuObject(cls2)) return cls1;
      throw new RuntimeException(ServerTranslation.translate(822, new Object[] {toString()} ));
    }
    
    return cls1;
    
  }

  /**
   * A rule can be applied at different protection levels: project, dataset, variable, study.
   * By default a rule has study protection level (i.e. the applies directly on the object).
   * 
   * The project or dataset levels can be defined by using the ACTION predicate
   * and setting to null the condition (for permissions ). This is, if there is
   * no condition. If a condition exists, then, a partial project protection will
   * be set.
   *
   * A variable protection level occurs when no previous rule is set and there existe
   * a condition. the protection has a partial variable level.
   * 
   * However, for restrictions that's different. False restrictions
   * always protect at the variable level (the conditions). 
   */
  public int getMetadataProtectionLevel() {
    // The value is stored before logging, because the log message calls toString, which calls this
    // method again; storing it first keeps that call from recursing.
    if (this.metadataProtectionLevel==null) {
      metadataProtectionLevel=new Integer(getProtectionLevel());
      logger.debug("["+this+"] metadata protection level = "+solveLevel(metadataProtectionLevel.intValue()));
    }
    return this.metadataProtectionLevel.intValue();
  }
  
   /**
    * A fully trivial rule is FREE. When an action is present, it alone decides: restrictions
    * become RESTRICTED, permissions with no other constraint become FREE or PARTIALFREE, and all
    * others become PROTECTED. Without metadata protection from the action the result is NEUTRAL
    * whatever the condition is.
    */
   int getProtectionLevel() {
     
     if (isTrue()) return Predicate.FREE;
     
     if (action!=null) { // if an action is present, project or study protection
       if (action.hasMetadataProtection())
         if (this.isRestriction()) return Predicate.RESTRICTED;
         else if (this.isPartiallyTrue()) return Predicate.FREE;
         else return Predicate.PROTECTED;
       else if (action.hasPartialMetadataProtection())
         if (this.isRestriction()) return Predicate.RESTRICTED;
         else if (this.isPartiallyTrue()) return Predicate.PARTIALFREE;
         else return Predicate.PROTECTED;
       else return Predicate.NEUTRAL;
     }
     
     // conditions production level varies a lot
     if (condition!=null && condition.hasOperationProtection()) {
       
       // For permissions, only a LogicPredicate condition yields PROTECTED; any other predicate
       // with full metadata protection yields FREE.
       if (condition.hasMetadataProtection()) {
         if (this.isRestriction()) return Predicate.RESTRICTED;
         else if (condition instanceof LogicPredicate) return Predicate.PROTECTED;
         else return Predicate.FREE;
       }
       else if (condition.hasPartialMetadataProtection()) { 
         if (this.isRestriction()) return Predicate.RESTRICTED;
         else  return Predicate.PARTIALFREE;
       }
       
     }
     
     // Also reached when the condition has metadata protection but no operation protection.
     return Predicate.NEUTRAL;
     
   }
   
   public static String solveLevel(int level) {
     return Predicate.solveLevel(level);
   }
   
   /**
    * The part after the colon is trimmed, so the format is name:USER OF P CAN A O FOR X IF
    * C.[LEVEL], with UNLESS for partial and ONLY IF for restricting conditions. It calls
    * getMetadataProtectionLevel, so the first print computes and caches the level.
    */
   public String toString() {
     return name+":"+(
        ((user==null)?"":(" "+user))+
        ((project==null)?"":(" OF "+project))+
        ((action==null)?"":(" CAN "+action))+
        ((object==null)?"":(" "+object))+
        ((purpose==null)?"":(" FOR "+purpose))+
        ((condition==null)?"":((isPartial()?" UNLESS ":((isRestriction())?" ONLY":"")+" IF ")+condition))+"."
        ).trim()+"["+solveLevel(getMetadataProtectionLevel())+"]";
   }

   /**
    * This rule is not expliit.
    */
   public boolean isTrue() {
     // Partially true, with the action absent or null as well.
     return isPartiallyTrue() && (action==null || action.isNull());
   }
   
   /**
    * USERS CAN do ACTION for purposes.
    */
   public boolean isPartiallyTrue() {
     // True only when the condition is absent or a TruePredicate and every other predicate except
     // the action is absent or null.
     return
     (condition==null || (condition instanceof TruePredicate)) &&   
     (purpose==null || purpose.isNull()) &&
     (object==null || object.isNull()) &&
     (user==null || user.isNull()) &&
     (project==null || project.isNull());
     
   }
   
   /**
    * This produces the description of the rule.
    */
   public String toFullString() {
     
     // Predicates with their default names (OBJECTS, USE, USERS, PROJECTS, PURPOSES) are left out.
     // The rest are joined with " and " in the order object, action, user, project, purpose, which
     // is not the order solve() uses.
     Vector conditions=new Vector();
     
     StringBuffer declaration=new StringBuffer();
     
     if (object!=null && !object.getName().equals("OBJECTS"))
       conditions.add(object.getDescription());     
    
     if (action!=null && !action.getName().equals("USE"))
       conditions.add(action.getDescription());     
     
     if (user!=null && !user.getName().equals("USERS"))
       conditions.add(user.getDescription());

     if (project!=null && !project.getName().equals("PROJECTS"))
       conditions.add(project.getDescription());     
    
     if (purpose!=null && !purpose.getName().equals("PURPOSES"))
       conditions.add(purpose.getDescription()); 
     
     Object[] cond=conditions.toArray();
     
     // The loop variable object hides the field of the same name inside this loop.
     for (int i=0; i<cond.length; i++) {
       Object object=cond[i];
       if (i!=0) declaration.append(" and ");
       declaration.append(object);
     }
     
     if (isRestriction() && declaration.length()!=0) {
       declaration.insert(0, "not(");
       declaration.append(")");
     }
     
     String finalCondition="";
     
     // The partial check comes first, so a partial rule always adds "and not(C)" even if it is a
     // restriction. For example, a restriction with user description U and condition C gives
     // "not(U) or (C)".
     if (condition!=null) 
       if (isPartial()) {
         finalCondition="not("+condition.getDescription()+")";
         if (declaration.length()!=0) declaration.append(" and "+finalCondition);
         else declaration.append(finalCondition);
       }
       else if (isRestriction()) {
         finalCondition="("+condition.getDescription()+")";
         if (declaration.length()!=0) declaration.append(" or "+finalCondition);
         else declaration.append(finalCondition);
       } else {
         finalCondition="("+condition.getDescription()+")";
         if (declaration.length()!=0) declaration.append(" and "+finalCondition);
         else declaration.append(finalCondition);
       }
     
     return declaration.toString();
   }
   

}
