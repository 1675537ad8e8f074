package telnebex.util;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Source/target connection for Java 1.2.
 */
class GenericListener1_2 {

	private static Log logger = LogFactory.getLog(GenericListener1_2.class);

	/**
	 * Adds to source, through its add&lt;Listener&gt; method, a listener that calls targetMethod
	 * on target when srcMethod is called.
	 */
	static void connect(Object source, Object target, Class listenerClass, String srcMethod, String targetMethod) {
		Object listener = GenericListener1_3.create(listenerClass, srcMethod, target, targetMethod);
		try {
			Method add = source.getClass().getMethod("add" + getJustClassName(listenerClass), new Class[] { listenerClass });
			add.invoke(source, new Object[] { listener });
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * The class name without its package, e.g. "ActionListener".
	 */
	static String getJustClassName(Class cls) {
		String name = cls.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
