/*
 * Keeps one shared policy, created lazily by getPolicy() and dropped by clear(), holding
 * hierarchies keyed by space and permission and restriction rules keyed by rule name. solve()
 * turns each rule into a Condition, joins permissions with OrCondition and restrictions with
 * AndCondition, and ANDs the two results. As a side effect it fills per-class tables that
 * getSingles() later drains into one [permission, restriction] pair per class. The static retrieve
 * helpers look up types through the shared instance's hierarchies. The getObject overloads derive
 * a rule's object class name from its object predicate or by walking its condition tree.
 */
package telnebex.server.acu.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import telnebex.server.acu.parser.condition.AndCondition;
import telnebex.server.acu.parser.condition.Condition;
import telnebex.server.acu.parser.condition.OrCondition;
import telnebex.server.acu.parser.predicate.ComplexInPredicate;
import telnebex.server.acu.parser.predicate.LogicPredicate;
import telnebex.server.acu.parser.predicate.MethodPredicate;
import telnebex.server.acu.parser.predicate.NotPredicate;
import telnebex.server.acu.parser.predicate.OPPredicate;
import telnebex.server.acu.parser.predicate.ObjectPredicate;
import telnebex.server.acu.parser.predicate.PathInPredicate;
import telnebex.server.acu.parser.predicate.Predicate;
import telnebex.server.acu.parser.predicate.SimplePathInPredicate;
import telnebex.server.acu.parser.types.Obj;
import telnebex.server.acu.parser.types.Type;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ParserUtils;

import org.apache.log4j.Logger;

/** Represents a ACU policy 

Policy
 ::= Title { Hierarchies  Rules}
  
 */
public class Policy {

	private static Logger logger = Logger.getLogger(Policy.class);

	/** policy title **/
	private String title;

	/** hierarchies **/
	private Hashtable<String, Hierarchy> hierarchies = new Hashtable();

	/** permissions **/
	private Hashtable<String, Rule> permissions = new Hashtable();

	/** restrictions **/
	private Hashtable<String, Rule> restrictions = new Hashtable();

	/** transation scope **/
	public static final int TRANSACTION = 0;

	/** session scope **/
	public static final int SESSION = 1;

	/** once scope **/
	public static final int ONCE = 2;

	/** return the scope for the project role **/
	public int getProjectScope() {
		// Returns ONCE on every call; nothing in the policy changes it.
		return ONCE;
	}

	/** return the scope for the purpose role **/
	public int getPurposeScope() {
		return ONCE;
	}

	/** sets the policy title   **/
	public void setTitle(String title) {
		this.title = title;
	}

	/** returns the title of the policy  **/
	public String getTitle() {
		return title;
	}

	/**
	 * The next getPolicy() call builds a new, empty policy, while references already handed out
	 * still point to the old one.
	 */
	public static void clear() {
		policy = null;
	}

	/** returns the policy handler   **/
	public static Policy getPolicy() {
		// Created on first use with an empty title through the private constructors.
		if (policy == null)
			policy = new Policy();

		return policy;
	}

	private static Policy policy;

	/** constructur   **/
	private Policy() {
		this("");
	}

	/** constructur   **/
	private Policy(String title) {
		this.title = title;
	}

	/** Adds the specified hierarchy to the policy. **/
	public void addHierarchy(String space, Hierarchy hierarchy) {
		// A second hierarchy for the same space replaces the first, and Hashtable throws
		// NullPointerException for a null key or value.
		hierarchies.put(space, hierarchy);
	}

    /** Adds the specified hierarchy to the policy. **/
    public void addHierarchy(Hierarchy hierarchy) {
        hierarchies.put(hierarchy.getSpace(), hierarchy);
    }
    
	/** Adds the specified rule to the permission list. **/
	public void addPermission(Rule rule) {
		// Rules are keyed by name, so a later rule with the same name replaces the earlier one;
		// addRestriction works the same way.
		permissions.put(rule.getName(), rule);
	}

	/** Adds the specified rule to the restriction list. **/
	public void addRestriction(Rule rule) {
		restrictions.put(rule.getName(), rule);
	}

	/** Returns the hierarchy for the specified space. **/
	public Hierarchy getHierarchy(String space) {
		// Returns null for an unknown space; retrieveType turns that into an exception.
		return hierarchies.get(space);
	}

	/** return a String representation of the object * */
	public String toString() {
		return "Policy " + title;

	}

	/** return a String representation of the object * */
	public String fullToString() {
		// Builds the text in three parts: each hierarchy's full text, each rule's short text, and
		// then, per object class name, the full text of its permissions joined by "or" followed by
		// "and" and its restrictions joined by "and".
		StringBuffer buf = new StringBuffer();
		buf.append("Title '" + title + "'\n");
		buf.append("hierarchies:");

		Enumeration elements = hierarchies.elements();
		Hierarchy comp;
		while (elements.hasMoreElements()) {
			comp = (Hierarchy) elements.nextElement();
			buf.append("\n");
			buf.append(comp.fullToString());
			buf.append("\n\n");
		}

		Hashtable<String, StringBuffer> permissionsByClass = new Hashtable();
		Hashtable<String, StringBuffer> restrictionsByClass = new Hashtable();

		buf.append("\nrules:\n\n");
		buf.append("\npermissions:\n\n");
		elements = permissions.elements();
		Rule rule;
		Class obj;
		StringBuffer set;

		while (elements.hasMoreElements()) {
			rule = (Rule) elements.nextElement();
			obj = rule.solveObject();

			// Example: two permissions p1 and p2 on the same class give the entry "p1\nor\np2".
			set = permissionsByClass.get(obj.getName());
			if (set == null)
				set = new StringBuffer();
			else
				set.append("\nor\n");
			buf.append("\n\n");
			buf.append(rule.toString());
			buf.append("\n");
			set.append(rule.toFullString());
			permissionsByClass.put(obj.getName(), set);
		}

		buf.append("\nrestrictions:\n\n");
		elements = restrictions.elements();
		while (elements.hasMoreElements()) {
			rule = (Rule) elements.nextElement();
			obj = rule.solveObject();

			set = restrictionsByClass.get(obj.getName());
			if (set == null)
				set = new StringBuffer();
			else
				set.append("\nand\n");

			buf.append("\n\n");
			buf.append(rule.toString());
			buf.append("\n");
			set.append(rule.toFullString());

			restrictionsByClass.put(obj.getName(), set);
		}

		buf.append("\n\n\n");

		// Iterates only over classes that have permissions; restrictions for a class are appended
		// after an "and".
		Enumeration<String> keys = permissionsByClass.keys();
		Object key;
		Object permission, restriction;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			permission = permissionsByClass.get(key);
			// Removing the restriction here leaves in restrictionsByClass only classes that have restrictions
			// but no permissions, printed by the next loop.
			restriction = restrictionsByClass.remove(key);

			buf.append(key);
			buf.append(":\n");
			buf.append(permission);
			if (restriction != null) {
				buf.append("\nand\n");
				buf.append(restriction);
			}
			buf.append("\n\n");
		}

		keys = restrictionsByClass.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			restriction = restrictionsByClass.remove(key);
			buf.append(key);
			buf.append(": ");
			buf.append(restriction);
			buf.append("\n\n");
		}

		return buf.toString();
	}

	/**
	 * Filled by solve() with solved Conditions per object class, newest first; getSingles()
	 * removes entries as it reads them.
	 */
	Hashtable<Class, Vector> objectPermissions = new Hashtable();
	Hashtable<Class, Vector> objectRestrictions = new Hashtable();

	public Hashtable getSingles() {
		// solve() adds to both tables when either is empty, which includes a second call after
		// getSingles() has drained them.
		if (objectPermissions.isEmpty() || objectRestrictions.isEmpty()) {
			solve();
		}

		Vector permissionList;
		Vector restrictionList;
		Condition permissions;
		Condition restrictions;
		Condition single[];
		Class key;
		Hashtable objectRules = new Hashtable();

		Enumeration keys = objectPermissions.keys();

		while (keys.hasMoreElements()) {
			logger.debug(" <-----------------> ");
			key = (Class) keys.nextElement();
			logger.debug("key --> " + key);

			// Removing the entry empties objectPermissions as it goes. Each class maps to a
			// two-slot array: slot 0 holds the OR of its permissions and slot 1 holds the AND of
			// its restrictions, and a missing side stays null.
			permissionList = objectPermissions.remove(key);
			logger.debug("permissions " + permissionList);
			if (permissionList != null && !permissionList.isEmpty())
				permissions = OrCondition.createOrCondition(permissionList);
			else
				permissions = null;
			logger.debug("permissions " + permissions);
			single = new Condition[] { permissions, null };
			objectRules.put(key, single);

		}

		keys = objectRestrictions.keys();
		while (keys.hasMoreElements()) {
			key = (Class) keys.nextElement();
			logger.debug("key --> " + key);
			restrictionList = objectRestrictions.remove(key);
			logger.debug("restrictions " + restrictionList);
			if (restrictionList != null && !restrictionList.isEmpty())
				restrictions = AndCondition.createAndCondition(restrictionList);
			else
				restrictions = null;
			logger.debug("restrictions " + restrictions);
			// A class seen in the permission loop keeps its array and only gets slot 1 filled. A
			// class with restrictions only gets {null, restrictions}.
			single = (Condition[]) objectRules.get(key);
			if (single == null)
				single = new Condition[] { null, restrictions };
			else
				single[1] = restrictions;
			objectRules.put(key, single);
		}

		return objectRules;
	}

	/**
	 * Both are cached on first access, so rules added afterwards do not appear in them.
	 */
	Hashtable finalPermissions;
	Hashtable finalRestriction;

	public Hashtable getFinalPermissions() {
		if (finalPermissions == null) {
			finalPermissions = getRules(permissions);
		}
		return finalPermissions;
	}

	public Hashtable getFinalRestriction() {
		if (finalRestriction == null) {
			finalRestriction = getRules(restrictions);
		}
		return finalRestriction;
	}

	/**
	 * Groups Rule objects, not solved conditions, by the class from solveObject().
	 */
	Hashtable<Class, Vector> getRules(Hashtable rules) {
		Hashtable<Class, Vector> table = new Hashtable();
		Vector temp;
		Enumeration elements = rules.elements();
		Rule rule;
		Class object;
		while (elements.hasMoreElements()) {
			rule = (Rule) elements.nextElement();
			object = rule.solveObject();
			temp = table.get(object);
			if (temp == null)
				temp = new Vector();
			// Inserting at index 0 leaves each list in reverse enumeration order. Example: rules
			// r1 and r2 enumerated in that order give [r2, r1].
			temp.add(0, rule);
			table.put(object, temp);
		}
		return table;
	}

	/** solves the policy  **/
	public Condition solve() {
		Vector<Condition> conditions = new Vector();

		Enumeration elements = permissions.elements();
		Condition perm;
		Rule rule = null;
		Class object;
		Vector temp;
		int counter = 0;
		while (elements.hasMoreElements()) {
			// A permission rule that throws is logged and skipped, so one bad rule does not stop the rest. If
			// solve() succeeds but solveObject() throws, the condition is already in the combined
			// list but not in the per-class table.
			try {
				counter++;
				rule = (Rule) elements.nextElement();
				logger.debug("");
				logger.debug(counter + ")solving permission " + rule);
				perm = (Condition) rule.solve();
				logger.debug("");
				logger.debug(counter + ") --> " + perm);
				conditions.addElement(perm);

				object = rule.solveObject();
				logger.debug("object " + object);
				temp = objectPermissions.get(object);
				if (temp == null)
					temp = new Vector();
				temp.add(0, perm);
				objectPermissions.put(object, temp);

			} catch (Exception e) {
				logger.debug(counter + ")error solving permission " + rule);
				logger.error(e, e);
			}
		}

		// Everything that solved is combined here, including conditions whose solveObject() call
		// failed afterwards.
		Condition allPermissions = OrCondition.createOrCondition(conditions);

		conditions = new Vector();
		elements = restrictions.elements();
		Condition rest;
		counter = 0;
		while (elements.hasMoreElements()) {
			try {
				counter++;
				rule = (Rule) elements.nextElement();
				logger.debug("");
				logger.debug(counter + ")solving restriction " + rule);

				rest = (Condition) rule.solve();
				logger.debug("");
				logger.debug(counter + ") --> " + rest);
				conditions.addElement(rest);

				object = rule.solveObject();
				logger.debug("object " + object);
				temp = objectRestrictions.get(object);
				if (temp == null)
					temp = new Vector();
				temp.add(0, rest);
				objectRestrictions.put(object, temp);

			} catch (Exception e) {
				logger.debug(counter + ")error solving restriction " + rule);
				logger.error(e, e);
				// Unlike permissions, a failing restriction aborts the whole solve. Permission
				// entries already added to objectPermissions stay there.
				throw new RuntimeException(e);
			}
		}

		Condition allRestrictions = AndCondition.createAndCondition(conditions);

		conditions = new Vector();
		// Null parts are left out, so the final AND covers only the sides that produced a
		// condition.
		if (allPermissions != null)
			conditions.addElement(allPermissions);
		if (allRestrictions != null)
			conditions.addElement(allRestrictions);

		logger.debug("\nobject permissions  " + objectPermissions);
		logger.debug("\nobject Restrictions " + objectRestrictions);

		return AndCondition.createAndCondition(conditions);
	}

	/** retrieves the type with the name 'name'
	    from the hierarchy with the name 'space' **/
	public static Type retrieve(String space, String name) {
		// Throws a translated message (key 815, with name and space) where retrieveType would
		// return null.
		Type type = retrieveType(space, name);
		if (type == null) {
			Object[] params = { name, space };
			throw new RuntimeException(ServerTranslation.translate(815, params));
		}

		return type;
	}

	/**
	 * retrieves the component with the name 'name' from the hierarchy with 
	 * the name 'space'
	 */
	public static Type retrieveType(String space, String name) {

		// An unknown space always throws, even when the caller only probes. The name is tried as
		// given and then upper-cased, so "user" also finds a component stored as "USER".
		Hierarchy hierarchy = getPolicy().getHierarchy(space);
		if (hierarchy == null) {
			Object[] params = { space };
			throw new RuntimeException(ServerTranslation.translate(811, params));
		}
		Type type = hierarchy.getComponent(name);
		if (type == null)
			type = hierarchy.getComponent(name.toUpperCase());
		return type;
	}

	/** retrieves the component with the name 'name' **/
	public static Type retrievePathRoot(String name) {
		// The first space that has the name wins, in the order USERS, PROJECTS, PURPOSES, OBJECTS,
		// USE. If one of these hierarchies is absent, retrieveType throws before the later spaces
		// are tried.
		Type root = retrieveType("USERS", name);
		if (root == null)
			root = retrieveType("PROJECTS", name);
		if (root == null)
			root = retrieveType("PURPOSES", name);
		if (root == null)
			root = retrieveType("OBJECTS", name);
		if (root == null)
			root = retrieveType("USE", name);

		return root;
	}

	/** return the object class for the rule **/
	String getObject(Rule rule) {
		// Tries the Obj of the rule's object predicate first, then a class found in the condition
		// tree, and falls back to the name of getNEOOMLocal().
		ObjectPredicate pred = rule.getObject();
		Obj object = null;
		if (pred != null && (object = rule.getObject().getObj()) != null)
			return getObject(object);

		Predicate predicate = rule.getCondition();
		String cls = getObject(predicate);
		if (cls != null)
			return cls;

		return getNEOOMLocal().getName();

	}

	/** return the object class of the predicate **/
	String getObject(Predicate predicate) {

		// Leaf predicates resolve their class through solveObject(). A class for which isAcuObject
		// holds counts as no object and gives null, so the caller can fall back elsewhere.
		if (predicate == null)
			return null;

		if (predicate instanceof ObjectPredicate)
			return getObject(((ObjectPredicate) predicate).getObj());
		else if (predicate instanceof OPPredicate) {
			Class cls = ((OPPredicate) predicate).solveObject();
			if (isAcuObject(cls))
				return null;
			return cls.getName();
		} else if (predicate instanceof PathInPredicate) {
			Class cls = ((PathInPredicate) predicate).solveObject();
			if (isAcuObject(cls))
				return null;
			return cls.getName();
		} else if (predicate instanceof ComplexInPredicate) {
			Class cls = ((ComplexInPredicate) predicate).solveObject();
			if (cls == null)
				return null;

			if (isAcuObject(cls))
				return null;
			return cls.getName();
		} else if (predicate instanceof SimplePathInPredicate) {
			Class cls = ((SimplePathInPredicate) predicate).solveObject();
			if (cls == null)
				return null;

			if (isAcuObject(cls))
				return null;
			return cls.getName();

		} else if (predicate instanceof MethodPredicate) {
			logger.debug("MethodPredicate " + predicate);

			Class cls = ((MethodPredicate) predicate).solveObject();
			logger.debug("MethodPredicate class " + cls);
			if (cls == null)
				return null;

			if (isAcuObject(cls))
				return null;
			return cls.getName();

		} else if (predicate instanceof NotPredicate) {
			String object;
			object = getObject(((NotPredicate) predicate).getPredicate());
			if (object != null)
				return object;
		}

		// Both sides must agree: A with A gives A, A with B gives null, A with null gives A, and
		// null with null reaches the final null.
		if (predicate instanceof LogicPredicate) {
			String object1;
			String object2;
			object1 = getObject(((LogicPredicate) predicate).getPredicate1());
			object2 = getObject(((LogicPredicate) predicate).getPredicate2());
			if (object1 != null && object2 != null) {
				if (object1.equals(object2))
					return object1;
				else
					return null;
			} else if (object1 != null)
				return object1;
			else if (object2 != null)
				return object2;

		}
		return null;
	}

	/** return the object class (name) of the specified object **/
	String getObject(Obj object) {
		logger.debug("object " + object);

		return object.solveClass().getName();
	}

	/** return the object class of the specified object **/
	Class solveObject(Obj object) {
		// A null class maps to NEOOMLocal, and any other class except NEOOMLocal is returned as
		// is. For NEOOMLocal the parents are searched in order, and the first non-null result
		// wins.
		Class clazz = object.solveClass();

		if (clazz == null)
			return getNEOOMLocal();
		if (!clazz.equals(getNEOOMLocal()))
			return clazz;

		Vector parents = object.getParents();
		Iterator iter = parents.iterator();
		Obj element;
		while (iter.hasNext()) {
			element = (Obj) iter.next();
			// A parent whose class is null yields NEOOMLocal here, which is non-null and ends the
			// search.
			clazz = solveObject(element);
			if (clazz != null)
				return clazz;
		}
		return null;
	}

	/**
	 * Loaded by name on the first getNEOOMLocal() call and reused afterwards.
	 */
	static Class neoomlocal;

	public static Class getNEOOMLocal() {

		if (neoomlocal == null)
			neoomlocal = ParserUtils.retrieveClass("telnebex.ejbean.NEOOMLocal");

		return neoomlocal;
	}

	static boolean isAcuObject(Class cls) {
		return Condition.isAcuObject(cls);
	}
}
