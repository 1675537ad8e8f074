package telnebex.util;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is an abstract class to allow implementation-independent connection of sources and targets
 */
public abstract class GenericListener {
	/**
	 * These flags are static and shared by every call. They are only ever set, never reset, so the
	 * first detection sticks.
	 */
	static boolean is1_3 = false;
	static boolean is1_2 = false;
	
    private static Log logger = LogFactory.getLog(GenericListener.class);
	
	public static void connect(Object eventSource, Object eventTarget, Class listenerClass, String sSourceMethod, String sTargetMethod) {
		
		// detect the java version; a missing implementation version is treated as 1.3
		try {
			if (!(is1_3 && is1_2) && Package.getPackage("java.lang").getImplementationVersion().startsWith("1.2")) {
				is1_2 = true;
			} else if ( (!is1_3 || !is1_2) &&
				(Package.getPackage("java.lang").getImplementationVersion().startsWith("1.3")
					|| Package.getPackage("java.lang").getImplementationVersion().startsWith("1.4")) ) {
				is1_3 = true;
			} else if (!is1_2) {
				is1_3 = true;
			}
		}
		catch (java.lang.NullPointerException npe) {
			is1_3 = true;
		}
		if (!is1_3 && is1_2) {
			GenericListener1_2.connect(eventSource, eventTarget, listenerClass, sSourceMethod, sTargetMethod);
		} else if (is1_3 && !is1_2) {
			//new method for jdk 1.3
			
			//Create an instance of the listener class
			Object anEventListener = GenericListener1_3.create(listenerClass, sSourceMethod, eventTarget, sTargetMethod);
			
			String listenerClassName = GenericListener1_2.getJustClassName(listenerClass);
			
			//Add the listener to the source using reflection
			Class sourceClass = eventSource.getClass();
			Class[] paramsClass = new Class[1];
			paramsClass[0] = listenerClass;
			try {
				// The method name is "add" plus the name from getJustClassName, and the listener
				// class is its only parameter type. A missing method or a failing invoke is
				// logged, not thrown.
				Method addListener = sourceClass.getMethod("add" + listenerClassName, paramsClass);
				Object[] params = new Object[1];
				params[0] = anEventListener;
				addListener.invoke(eventSource, params);
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

	}
	
}
