package telnebex.api.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a method in its own thread and waits for it at most a given time.
 */
public class MethodExecutor {

	public static void enforceTimeout(Method method, int timeoutMs) throws InterruptedException, InvocationTargetException {
		enforceTimeout(null, method, timeoutMs);
	}

	/**
	 * Invokes method on target (null for a static method) with no arguments. The method's own
	 * exception arrives wrapped in an InvocationTargetException. If it has not ended after
	 * timeoutMs, its thread is interrupted and an InterruptedException is thrown.
	 */
	public static void enforceTimeout(final Object target, final Method method, int timeoutMs) throws InterruptedException, InvocationTargetException {
		final Throwable[] failure = new Throwable[1];
		Thread runner = new Thread(method.getName()) {
			public void run() {
				try {
					method.invoke(target);
				} catch (InvocationTargetException e) {
					failure[0] = e;
				} catch (Throwable t) {
					failure[0] = new InvocationTargetException(t);
				}
			}
		};
		runner.setDaemon(true);
		runner.start();
		runner.join(timeoutMs);
		if (runner.isAlive()) {
			runner.interrupt();
			throw new InterruptedException(method.getName() + " did not end within " + timeoutMs + " ms");
		}
		if (failure[0] != null)
			throw (InvocationTargetException) failure[0];
	}
}
