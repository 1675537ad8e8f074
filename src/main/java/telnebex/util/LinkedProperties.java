package telnebex.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Properties that keep their keys in the order they were put, i.e. file order after load.
 */
public class LinkedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	private final LinkedHashSet<Object> order = new LinkedHashSet<Object>();

	public synchronized Object put(Object key, Object value) {
		order.add(key);
		return super.put(key, value);
	}

	public synchronized Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	public Set<Object> keySet() {
		return Collections.unmodifiableSet(order);
	}

	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(order);
	}
}
