package telnebex.util;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import telnebex.api.utils.StringUtils;

import org.apache.log4j.Logger;

/**
 * Class offering several utility methods
 * 
 * 
 */
public class ParserUtils {

	private static Logger logger = Logger.getLogger(ParserUtils.class);

    /** Constant used for DATE_FORMATTING. DO NOT EDIT */
    public static final String DATE_FORMAT = "dd.MM.yyyy";

	public static Class retrieveClass(String name) {

		try {
			return Class.forName(name);
		} catch (Exception ex) {
			logger.debug(name + " is not a recognized classname.");
		}

		return null;

	}

	public static Method getMethod(Class cls, String name) {

		logger.debug("getMethod(" + cls + "," + name + ")");
		Method method = null;

		try {

			try {
				method = cls.getDeclaredMethod(name);
			} catch (Exception e) {
			}

			if (method != null) {
				return method;
			}

			Class superCls = cls.getSuperclass();

			if (superCls != null) {
				method = getMethod(superCls, name);

				if (method != null) {
					return method;
				}
			}

			if (cls.isInterface()) {

				Class[] interfaces = cls.getInterfaces();

				for (Class element : interfaces) {
					try {
						method = getMethod(element, name);

						if (method != null) {
							return method;
						}

					} catch (Exception ex) {
						logger.error(ex, ex);
					}
				}
			}

			return null;

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Method getMethod(Class cls, String name, Class[] args) {

		logger.debug("getMethod(" + cls + "," + name + ",["
				+ StringUtils.toString(args) + "])");

		try {

			Method[] methods = cls.getDeclaredMethods();

			for (Method method : methods) {

				Class[] arguments = method.getParameterTypes();

				if (method.getName().equals(name)
						&& arguments.length == args.length) {

					logger.debug("method " + method.getName());

					boolean ok = true;

					for (int j = 0; j < arguments.length; j++) {

						Class class1 = arguments[j];
						Class class2 = args[j];

						logger
								.debug(class1 + " isAssignableFrom " + class2
										+ " = "
										+ class1.isAssignableFrom(class2));

						boolean isInst = isAssignableFrom(class1, class2);

						ok = ok && isInst;

						if (!ok) {
							j = arguments.length;
						}
					}

					if (ok) {
						return method;
					}
				}
			}

			Class superCls = cls.getSuperclass();

			if (superCls != null) {
				Method method = getMethod(superCls, name, args);

				if (method != null) {
					return method;
				}
			}

			if (cls.isInterface()) {
				Class[] interfaces = cls.getInterfaces();

				for (Class element : interfaces) {
					try {

						Method m = getMethod(element, name, args);

						if (m != null) {
							return m;
						}
					} catch (Exception ex) {
					}
				}
			}

			return null;

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Class[] getArgumentSignature(Vector arguments) {
		return getArgumentSignature(arguments.toArray());
	}

	public static Class[] getArgumentSignature(Object[] arguments) {

		Class[] signature = new Class[arguments.length];

		for (int i = 0; i < arguments.length; i++) {

			signature[i] = arguments[i].getClass();
		}

		return signature;
	}

	public static String getClasses(Class[] classes) {

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < classes.length; i++) {

			if (i != 0) {
				buf.append(",");
			}

			buf.append(classes[i].getName());
		}

		return buf.toString();
	}

	static boolean isAssignableFrom(Class c1, Class c2) {

		if (c1.isPrimitive()) {
			return isPrimitiveAssignableFrom(c1, c2);
		} else {
			return c1.isAssignableFrom(c2);
		}
	}

	static boolean isPrimitiveAssignableFrom(Class c1, Class c2) {

		if (c2.equals(Integer.class)) {
			return c1.equals(Integer.TYPE);
		} else if (c2.equals(Boolean.class)) {
			return c1.equals(Boolean.TYPE);
		} else {
			return false;
		}
	}
    
    /**
     * Get date formatted using the DATE_FORMAT constant
     *
     * @param date the date to format
     * @return String A string representation of the date
     */
    public static String getFormattedDate( final Date date ) {
    	final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
    	return formatter.format(date);
    }

   
}
