package telnebex.ejbean.security;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.acu.UserLocal;

/**
 * Base of the security proxies the policy compiler (AccessControlUnit) generates for each bean
 * class: the comparison operators and the functions the generated permission and restriction
 * are written in. A proxy grants the part of the universe that both its permission and its
 * restriction grant. The hierarchies of the policy come as "child=parent1,parent2;" lists (the
 * generated class Hierarchy).
 */
public abstract class NewTelnebexSecurityProxy extends TelnebexSecurityProxy {

	public static final int NE = 0;
	public static final int LT = 1;
	public static final int LE = 2;
	public static final int EQ = 3;
	public static final int GT = 4;
	public static final int GE = 5;
	public static final int LIKE = 6;
	public static final int MATCH = 7;

	private Hashtable actions;
	private Hashtable users;
	private Hashtable projects;
	private Hashtable purposes;

	public NewTelnebexSecurityProxy(String actions, String users, String projects, String purposes) {
		this.actions = parseHierarchy(actions);
		this.users = parseHierarchy(users);
		this.projects = parseHierarchy(projects);
		this.purposes = parseHierarchy(purposes);
	}

	/** The bean class (local interface) this proxy protects. */
	public abstract Class getProxyClass();

	public abstract AccessCondition getPermission();

	public abstract AccessCondition getRestriction();

	/**
	 * The decision of the policy on a call on a bean of the class: the proxies the policy compiled
	 * for the local interfaces the class implements (&lt;Name&gt;SecurityProxy beside &lt;Name&gt;Local)
	 * and for every object (NEOOMSecurityProxy), loaded from the deployed classes (the context
	 * class loader). The permission of any of them grants, the restrictions of all must hold. Null
	 * when the policy compiled none of them.
	 */
	public static AccessResult evaluate(Class cls, Method m, Object[] args, Collection universe,
			UserLocal user, EJBSession session) throws Exception {
		Vector classes = new Vector();
		if (cls != null)
			classes.addAll(java.util.Arrays.asList(cls.getInterfaces()));
		classes.add(NEOOMLocal.class);
		NewTelnebexSecurityProxy proxy = null;
		AccessCondition permission = null, restriction = null;
		for (int i = 0; i < classes.size(); i++) {
			String name = ((Class) classes.get(i)).getName().replaceAll("Local$", "SecurityProxy");
			if (name.equals(((Class) classes.get(i)).getName()))
				continue;
			NewTelnebexSecurityProxy p;
			try {
				p = (NewTelnebexSecurityProxy) Class.forName(name, true,
						Thread.currentThread().getContextClassLoader()).newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (proxy == null) {
				proxy = p;
				permission = p.getPermission();
				restriction = p.getRestriction();
			} else {
				permission = proxy.Or(permission, p.getPermission());
				restriction = proxy.And(restriction, p.getRestriction());
			}
		}
		if (proxy == null)
			return null;
		return proxy.And(permission, restriction).evaluate(m, args, universe, user, session,
				proxy.getProxyClass());
	}

	public AccessCondition And(final AccessCondition c1, final AccessCondition c2) {
		return new AbstractAccessCondition("And") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				AccessResult r = c1.evaluate(m, args, universe, user, session, cls);
				if (!r.isDecided() || r.getUniverse().isEmpty())
					return r;
				return c2.evaluate(m, args, r.getUniverse(), user, session, cls);
			}
		};
	}

	/** A challenge or error of one side stands only when the other side grants nothing. */
	public AccessCondition Or(final AccessCondition c1, final AccessCondition c2) {
		return new AbstractAccessCondition("Or") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				AccessResult r1 = c1.evaluate(m, args, universe, user, session, cls);
				AccessResult r2 = c2.evaluate(m, args, universe, user, session, cls);
				if (!r1.isDecided() && r2.getUniverse().isEmpty())
					return r1;
				if (!r2.isDecided() && r1.getUniverse().isEmpty())
					return r2;
				Vector results = new Vector();
				for (Iterator i = universe.iterator(); i.hasNext();) {
					Object id = i.next();
					if (r1.getUniverse().contains(id) || r2.getUniverse().contains(id))
						results.add(id);
				}
				return new AccessResult(results);
			}
		};
	}

	public AccessCondition Not(final AccessCondition c) {
		return new AbstractAccessCondition("Not") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				AccessResult r = c.evaluate(m, args, universe, user, session, cls);
				if (!r.isDecided())
					return r;
				Vector results = new Vector(universe);
				results.removeAll(r.getUniverse());
				return new AccessResult(results);
			}
		};
	}

	public AccessCondition True() {
		return new AbstractAccessCondition("True") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				return new AccessResult(universe);
			}
		};
	}

	public AccessCondition False() {
		return new AbstractAccessCondition("False") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				return AccessResult.FALSE;
			}
		};
	}

	/** The invoked method is the action or one below it in the ACTION hierarchy. */
	public AccessCondition ActionIs(final String action) {
		return new AbstractAccessCondition("ActionIs(" + action + ")") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				return grantIf(isA(actions, m.getName(), action, new Vector()), universe);
			}
		};
	}

	/** The user has the role or one below it in the USERS hierarchy. */
	public AccessCondition UserIs(final String role) {
		return new AbstractAccessCondition("UserIs(" + role + ")") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				return grantIf(user != null && hasOne(users, "SELECT roleID FROM userRole WHERE ID=?",
						user.getId(), role), universe);
			}
		};
	}

	public AccessCondition ProjectIs(final String project) {
		return new AbstractAccessCondition("ProjectIs(" + project + ")") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				return grantIf(user != null && hasOne(projects,
						"SELECT projectID FROM userProject WHERE userID=?", user.getId(), project), universe);
			}
		};
	}

	public AccessCondition PurposeIs(final String purpose) {
		return new AbstractAccessCondition("PurposeIs(" + purpose + ")") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				return grantIf(user != null && hasOne(purposes,
						"SELECT purposeID FROM userPurposes WHERE userID=?", user.getId(), purpose), universe);
			}
		};
	}

	public AccessCondition ObjectIs(String category) {
		return new ObjectIs(category);
	}

	/** The invoked method reads or writes the property. */
	public AccessCondition PropertyIs(final String property) {
		return new AbstractAccessCondition("PropertyIs(" + property + ")") {
			public AccessResult evaluate(Method m, Object[] args, Collection universe,
					UserLocal user, EJBSession session, Class cls) {
				String name = m.getName();
				return grantIf(name.equalsIgnoreCase("get" + property)
						|| name.equalsIgnoreCase("set" + property), universe);
			}
		};
	}

	static AccessResult grantIf(boolean granted, Collection universe) {
		return granted ? new AccessResult(universe) : AccessResult.FALSE;
	}

	boolean hasOne(Hashtable hierarchy, String sql, String userId, String entry) {
		List held = EntityBean.queryColumn(sql, new Object[] {userId});
		for (int i = 0; i < held.size(); i++)
			if (isA(hierarchy, (String) held.get(i), entry, new Vector()))
				return true;
		return false;
	}

	/** child is entry or lies below it in the hierarchy. */
	static boolean isA(Hashtable hierarchy, String child, String entry, Vector seen) {
		if (child.equals(entry))
			return true;
		if (seen.contains(child))
			return false;
		seen.add(child);
		Vector parents = (Vector) hierarchy.get(child);
		if (parents != null)
			for (int i = 0; i < parents.size(); i++)
				if (isA(hierarchy, (String) parents.elementAt(i), entry, seen))
					return true;
		return false;
	}

	/** "a=b,c;d=e;" gives a to [b, c] and d to [e]. */
	static Hashtable parseHierarchy(String list) {
		Hashtable hierarchy = new Hashtable();
		StringTokenizer entries = new StringTokenizer(list, ";");
		while (entries.hasMoreTokens()) {
			String entry = entries.nextToken();
			int eq = entry.indexOf('=');
			if (eq < 0)
				continue;
			Vector parents = new Vector();
			StringTokenizer names = new StringTokenizer(entry.substring(eq + 1), ",");
			while (names.hasMoreTokens())
				parents.add(names.nextToken());
			hierarchy.put(entry.substring(0, eq), parents);
		}
		return hierarchy;
	}
}
