package telnebex.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Listener creation for Java 1.3 and later, with a dynamic proxy.
 */
class GenericListener1_3 {

	/**
	 * A listenerClass instance whose srcMethod calls targetMethod on target, with the event as
	 * argument if targetMethod takes one. Object's own methods act on the proxy itself.
	 */
	static Object create(Class listenerClass, final String srcMethod, final Object target, final String targetMethod) {
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals(srcMethod)) {
					Method[] methods = target.getClass().getMethods();
					for (int i = 0; i < methods.length; i++) {
						if (methods[i].getName().equals(targetMethod)) {
							int n = methods[i].getParameterTypes().length;
							if (n == 0)
								return methods[i].invoke(target);
							if (n == 1 && args != null && args.length == 1)
								return methods[i].invoke(target, args);
						}
					}
					throw new NoSuchMethodException(targetMethod);
				}
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (method.getName().equals("toString"))
					return "GenericListener " + srcMethod + " -> " + targetMethod;
				return null;
			}
		};
		return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass }, handler);
	}
}
