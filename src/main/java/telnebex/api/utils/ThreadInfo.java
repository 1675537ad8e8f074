package telnebex.api.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values bound by name to the current thread (e.g. the request's views for the time of one
 * request).
 */
public class ThreadInfo {

	private static ThreadLocal<Map<String, Object>> info = new ThreadLocal<Map<String, Object>>() {
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static void bind(String key, Object value) {
		info.get().put(key, value);
	}

	public static Object lookup(String key) {
		return info.get().get(key);
	}

	public static void unbind(String key) {
		info.get().remove(key);
	}

	/**
	 * Drops the bindings of the current thread.
	 */
	public static void clearCache() {
		info.remove();
	}
}
