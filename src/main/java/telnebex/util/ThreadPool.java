package telnebex.util;

import java.util.LinkedList;

/**
 * A fixed number of PooledThreads running the jobs added to a queue.
 */
public class ThreadPool {

	private LinkedList<Runnable> jobs = new LinkedList<Runnable>();

	public ThreadPool(int size) {
		for (int i = 0; i < size; i++)
			new PooledThread(this);
	}

	public synchronized void addJob(Runnable job) {
		jobs.addLast(job);
		notify();
	}

	/**
	 * The next job, waiting until there is one.
	 */
	synchronized Runnable getJob() throws InterruptedException {
		while (jobs.isEmpty())
			wait();
		return jobs.removeFirst();
	}
}
