package org.conqat.lib.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Factories for executors that the JDK's {@link java.util.concurrent.Executors} lacks. */
public class MoreExecutors {

	private MoreExecutors() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a thread pool that keeps {@code corePoolSize} threads, starts new threads for tasks while all threads are
	 * busy up to {@code maximumPoolSize} threads, and queues further tasks (without bound) until a thread is free.
	 * Threads beyond the core size end after being idle for the keep-alive time.
	 */
	public static ExecutorService newCachedThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, ThreadFactory threadFactory) {
		// A ThreadPoolExecutor adds threads beyond the core size only when the queue refuses a
		// task. An unbounded queue never does, so the pool would not grow.
		GrowFirstQueue queue = new GrowFirstQueue();
		ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue,
				threadFactory, (task, pool) -> {
					// Reached when the queue refused and no thread could be started. The task is
					// then queued instead of dropped.
					if (pool.isShutdown()) {
						throw new RejectedExecutionException("The thread pool is shut down.");
					}
					queue.enqueue(task);
				});
		// Set before the pool is returned, so no task reaches offer while the field is still null.
		queue.executor = executor;
		return executor;
	}

	/**
	 * A queue that refuses tasks while the pool can still start threads and has no idle one, which makes the
	 * {@link ThreadPoolExecutor} start a new thread instead of queueing.
	 */
	private static class GrowFirstQueue extends LinkedBlockingQueue<Runnable> {

		private static final long serialVersionUID = 1L;

		/** The pool this queue belongs to. */
		private transient ThreadPoolExecutor executor;

		@Override
		public boolean offer(Runnable task) {
			int poolSize = executor.getPoolSize();
			// Refuses while below the maximum and every thread is busy. E.g. with core 2, max 4
			// and 2 busy, a third thread starts.
			if (poolSize < executor.getMaximumPoolSize() && executor.getActiveCount() >= poolSize) {
				return false;
			}
			return super.offer(task);
		}

		/** Queues the task unconditionally. */
		private void enqueue(Runnable task) {
			// Bypasses the check in offer; the queue has no bound.
			super.offer(task);
		}
	}
}
