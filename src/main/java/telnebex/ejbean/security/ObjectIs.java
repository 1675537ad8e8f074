package telnebex.ejbean.security;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import telnebex.ejbean.acu.UserLocal;

/**
 * The policy condition "the object belongs to a category" (an entry of the OBJECTS hierarchy):
 * keeps the ids of the universe that are in the category or below it.
 */
public class ObjectIs extends AbstractAccessCondition {

	String category;

	public ObjectIs(String category) {
		super(category);
		this.category = category;
	}

	public AccessResult evaluate(Method m, Object[] args, Collection universe, UserLocal user,
			EJBSession session, Class cls) {
		Vector results = new Vector();
		for (Iterator i = universe.iterator(); i.hasNext();) {
			String id = (String) i.next();
			if (isInCategory(id, category, new Vector()))
				results.add(id);
		}
		return new AccessResult(results);
	}
}
