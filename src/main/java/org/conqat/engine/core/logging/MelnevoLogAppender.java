package org.conqat.engine.core.logging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.ThreadContext;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Keeps log events attributable to their origin when work moves between threads: the program's log events carry
 * the Log4j {@link ThreadContext} of the request or job that caused them (e.g. request id, user), which a worker
 * thread of a pool would otherwise not have.
 */
public final class MelnevoLogAppender {

	private MelnevoLogAppender() {
		// Throws even when reached through reflection, so the class is never instantiated.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns an executor service that runs each task on the given one with the {@link ThreadContext} (map and stack)
	 * of the thread that submitted it, restoring the worker's own context afterwards. Shutting down the returned
	 * service shuts down the given one.
	 */
	public static ExecutorService wrap(ExecutorService executor) {
		return new ContextPropagatingExecutorService(executor);
	}

	/** Executor service that passes the submitter's thread context to the tasks. */
	private static class ContextPropagatingExecutorService extends AbstractExecutorService {

		/** The executor that runs the tasks. */
		private final ExecutorService delegate;

		private ContextPropagatingExecutorService(ExecutorService delegate) {
			this.delegate = delegate;
		}

		@Override
		public void execute(Runnable command) {
			// Captured on the submitting thread when the task is handed in, because the lambda
			// below runs later on a worker thread. submit and invokeAll of the base class also end
			// up here.
			Map<String, String> context = ThreadContext.getImmutableContext();
			ThreadContext.ContextStack stack = ThreadContext.getImmutableStack();
			delegate.execute(() -> {
				// The worker's own context, restored in the finally block.
				Map<String, String> workerContext = ThreadContext.getImmutableContext();
				ThreadContext.ContextStack workerStack = ThreadContext.getImmutableStack();
				// Cleared first so that entries of the worker's context do not mix into the
				// task's.
				ThreadContext.clearAll();
				ThreadContext.putAll(context);
				ThreadContext.setStack(stack.asList());
				try {
					command.run();
				} finally {
					// Runs even when the task throws, so a pooled thread never carries one task's
					// context into the next.
					ThreadContext.clearAll();
					ThreadContext.putAll(workerContext);
					ThreadContext.setStack(workerStack.asList());
				}
			});
		}

		@Override
		public void shutdown() {
			delegate.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			return delegate.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return delegate.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return delegate.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return delegate.awaitTermination(timeout, unit);
		}
	}
}
