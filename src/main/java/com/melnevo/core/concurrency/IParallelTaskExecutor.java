package com.melnevo.core.concurrency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.conqat.lib.commons.function.ConsumerWithException;
import org.conqat.lib.commons.function.FunctionWithException;

/** Runs tasks in parallel on the threads of an executor. */
public interface IParallelTaskExecutor {

	/**
	 * Applies the function to each input in parallel and collects the results in the order of the inputs; fails with
	 * the first exception of a task.
	 */
	<I, R, A, C> C computeInParallel(Collection<? extends I> inputs,
			FunctionWithException<? super I, ? extends R, ? extends Exception> function, Collector<R, A, C> collector)
			throws InterruptedException, ExecutionException;

	/** Runs the task for each input in parallel and waits for all; fails with the first exception of a task. */
	default <I> void processInParallel(Collection<? extends I> inputs,
			ConsumerWithException<? super I, ? extends Exception> task)
			throws InterruptedException, ExecutionException {
		// Each task yields null. Collectors.toList accepts nulls, and the resulting list is
		// discarded.
		computeInParallel(inputs, input -> {
			task.accept(input);
			return null;
		}, Collectors.toList());
	}

	/** Returns an executor that runs the tasks on the executor service. */
	static IParallelTaskExecutor forExecutorService(ExecutorService executorService) {
		return new IParallelTaskExecutor() {
			@Override
			public <I, R, A, C> C computeInParallel(Collection<? extends I> inputs,
					FunctionWithException<? super I, ? extends R, ? extends Exception> function,
					Collector<R, A, C> collector) throws InterruptedException, ExecutionException {
				List<Future<R>> futures = new ArrayList<>();
				for (I input : inputs) {
					// All tasks are submitted before any is awaited, so they can run at the same
					// time.
					futures.add(executorService.submit(() -> function.apply(input)));
				}
				// The collector is used from this thread only, one result at a time, so its
				// combiner is never called.
				A container = collector.supplier().get();
				for (Future<R> future : futures) {
					// Results are awaited in input order. A failure therefore surfaces only once
					// the futures before it have finished, wrapped in an ExecutionException, and
					// later futures are left as they are.
					collector.accumulator().accept(container, future.get());
				}
				return collector.finisher().apply(container);
			}
		};
	}
}
