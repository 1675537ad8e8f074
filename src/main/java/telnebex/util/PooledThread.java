/*
 * Daemon worker thread that repeatedly takes a job from its ThreadPool and runs it, keeping the
 * current job in _job so getReport can list busy threads. Each thread starts itself in the
 * constructor.
 */
package telnebex.util;

import org.apache.log4j.Logger;

public class PooledThread extends Thread {

	private static Logger logger = Logger.getLogger(PooledThread.class);

	private ThreadPool _pool;

	Runnable _job;

	PooledThread(ThreadPool pool) {

		_pool = pool;

		setDaemon(true);

		start();

	}

	@Override
	public void run() {

		try {
			for (;;) {

				// Leaves the loop through the catch below when getJob throws InterruptedException.
				Runnable job = _pool.getJob();

				startRunnable(job);

			}
		} catch (InterruptedException ie) {
			logger.error("Thread quitting");
		}

	}

	public static String getReport() {

		int count = Thread.activeCount();

		Thread[] threads = new Thread[count];

		Thread.enumerate(threads);

		StringBuffer report = new StringBuffer();

		for (int i = 0; i < count; i++) {

			Thread t = threads[i];

			// activeCount is an estimate, so enumerate may fill fewer slots, and empty ones are
			// skipped. Busy pooled threads add " [name:job]", idle pooled threads add nothing,
			// other threads add " [name]".
			if (t != null) {

				// threads that are not pooled end up in the ClassCastException branch
				try {

					PooledThread pooled = (PooledThread) t;

					if (pooled._job != null) {

						report.append(" [");
						report.append(pooled.getName());
						report.append(":");
						report.append(pooled._job);
						report.append("]");
					}
				} catch (ClassCastException e) {
					report.append(" [");
					report.append(t.getName());
					report.append("]");
				}
			}

		}

		return report.toString();

	}

	static void printActiveThreads() {
		logger.debug(getReport());
	}

	void startRunnable(Runnable job) {

		_job = job;

		printActiveThreads();

		try {

			// Exceptions from the job are logged, so the worker goes on to take the next job.
			job.run();

		} catch (Exception ex) {
			logger.error(ex, ex);
		}

		_job = null;

		printActiveThreads();

	}

}
