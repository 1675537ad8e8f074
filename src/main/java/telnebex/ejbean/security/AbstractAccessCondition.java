package telnebex.ejbean.security;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.ejb.EJBException;

import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.NEOOMLocal;
import telnebex.server.repository.DBMapping;

import org.apache.log4j.Logger;

/**
 * Base of the conditions generated from the access-control policy: the helpers their evaluate
 * methods call. Universes are collections of object ids.
 */
public abstract class AbstractAccessCondition implements AccessCondition {

	protected static Logger logger = Logger.getLogger(AbstractAccessCondition.class);

	/** The dd.MM.yyyy form in which the policy compiler writes dates into the generated code. */
	public static final String DATE_FORMAT = "dd.MM.yyyy";

	private String description;

	public AbstractAccessCondition(String description) {
		this.description = description;
	}

	public String toString() {
		return description;
	}

	public void dbg(String msg) {
		logger.debug(msg);
	}

	/**
	 * Compares object with value by one of the operators of NewTelnebexSecurityProxy: numbers by
	 * value, dates and other comparables by compareTo, anything else by its text. LIKE matches the
	 * whole text against the regular expression value, MATCH any part of it.
	 */
	public boolean compare(Object object, Object value, int op) {
		if (object == null || value == null) {
			if (op == NewTelnebexSecurityProxy.EQ)
				return object == value;
			return op == NewTelnebexSecurityProxy.NE && object != value;
		}
		if (op == NewTelnebexSecurityProxy.LIKE)
			return object.toString().matches(value.toString());
		if (op == NewTelnebexSecurityProxy.MATCH)
			return Pattern.compile(value.toString()).matcher(object.toString()).find();
		int c;
		if (object instanceof Number && value instanceof Number)
			c = Double.compare(((Number) object).doubleValue(), ((Number) value).doubleValue());
		else if (object instanceof Comparable && object.getClass().isInstance(value))
			c = ((Comparable) object).compareTo(value);
		else
			c = object.toString().compareTo(value.toString());
		switch (op) {
		case NewTelnebexSecurityProxy.NE:
			return c != 0;
		case NewTelnebexSecurityProxy.LT:
			return c < 0;
		case NewTelnebexSecurityProxy.LE:
			return c <= 0;
		case NewTelnebexSecurityProxy.GT:
			return c > 0;
		case NewTelnebexSecurityProxy.GE:
			return c >= 0;
		default:
			return c == 0;
		}
	}

	/**
	 * The ids of the universe whose object (a bean of cls) has, at the end of the property path,
	 * a value that compares true with value. The policy compiler always passes a null hierarchy.
	 */
	public Collection getObjects(Class cls, Collection universe, String[] path, Object value,
			int op, String hierarchy) throws Exception {
		String jndi = getJndi(cls);
		Vector results = new Vector();
		for (Iterator i = universe.iterator(); i.hasNext();) {
			String id = (String) i.next();
			Object object = NEOOMBean.getBean(jndi, id);
			for (int p = 0; p < path.length && object != null; p++)
				object = getProperty(object, path[p]);
			if (compare(object, value, op))
				results.add(id);
		}
		return results;
	}

	/**
	 * The objects of type reached from each object of the universe (beans of cls) through its
	 * getter returning that type.
	 */
	public Vector getObjects(Collection universe, Class cls, Class type) throws Exception {
		String jndi = getJndi(cls);
		java.lang.reflect.Method getter = null;
		java.lang.reflect.Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length && getter == null; i++)
			if (methods[i].getName().startsWith("get") && methods[i].getParameterTypes().length == 0
					&& type.isAssignableFrom(methods[i].getReturnType()))
				getter = methods[i];
		Vector objects = new Vector();
		if (getter == null)
			return objects;
		for (Iterator i = universe.iterator(); i.hasNext();) {
			Object object = getter.invoke(NEOOMBean.getBean(jndi, (String) i.next()), new Object[0]);
			if (object != null)
				objects.add(object);
		}
		return objects;
	}

	/**
	 * The ids of those objects that belong to category, directly or through the categories
	 * below it (the "children" statements of StatementEJB the policy compiler writes).
	 */
	public Vector getObject(Vector objects, String jndi, String category) {
		Vector results = new Vector();
		for (int i = 0; i < objects.size(); i++) {
			String id = ((NEOOMLocal) objects.elementAt(i)).getId();
			if (isInCategory(id, category, new Vector()))
				results.add(id);
		}
		return results;
	}

	boolean isInCategory(String id, String category, Vector seen) {
		if (id.equals(category))
			return true;
		if (seen.contains(id))
			return false;
		seen.add(id);
		List parents = EntityBean.queryColumn("SELECT subjectId FROM StatementEJB WHERE objectId=?",
				new Object[] {id});
		for (int i = 0; i < parents.size(); i++)
			if (isInCategory((String) parents.get(i), category, seen))
				return true;
		return false;
	}

	public String getJndi(Class cls) {
		return DBMapping.getJndi(DBMapping.getTable(cls.getName()));
	}

	public String getShortDescription(Collection objects) {
		return objects.size() + " object(s)";
	}

	public Date getFormattedDate(String date) throws Exception {
		return new SimpleDateFormat(DATE_FORMAT).parse(date);
	}

	/** The exception a reflective or bean call wrapped, e.g. a ChallengeException. */
	public Exception getOriginalException(Exception ex) {
		Throwable cause = null;
		if (ex instanceof InvocationTargetException)
			cause = ((InvocationTargetException) ex).getTargetException();
		else if (ex instanceof EJBException)
			cause = ((EJBException) ex).getCausedByException();
		if (cause instanceof Exception)
			return getOriginalException((Exception) cause);
		return ex;
	}

	public boolean isChallenge(Exception ex) {
		return ex instanceof ChallengeException;
	}

	Object getProperty(Object object, String property) throws Exception {
		String name = property.substring(0, 1).toUpperCase() + property.substring(1);
		try {
			return object.getClass().getMethod("get" + name, new Class[0]).invoke(object, new Object[0]);
		} catch (NoSuchMethodException e) {
			return object.getClass().getMethod("get" + property.toUpperCase(), new Class[0]).invoke(object, new Object[0]);
		}
	}
}
