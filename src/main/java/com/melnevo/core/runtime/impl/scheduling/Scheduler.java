package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import com.melnevo.core.runtime.impl.worker.WorkerThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.date.DurationUtils;
import org.jspecify.annotations.Nullable;

/**
 * The scheduler of the server process: it runs the jobs of all projects of its storage in worker threads, a number
 * ({@link MelnevoSystemProperties#WORKER_THREAD_COUNT}) of the default lane and one of the privileged lane. One
 * scheduler runs at a time; the {@link SchedulerCommunicator} hands jobs to it.
 */
public class Scheduler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How long a project waits between two checks for dead repository connectors. */
	private static final Duration DEAD_CONNECTOR_CHECK_INTERVAL = Duration.ofMinutes(1);

	/** How long stopping waits for each worker to finish its job. */
	private static final Duration STOP_TIMEOUT = Duration.ofSeconds(30);

	/** The running scheduler, or {@code null}. */
	private static volatile @Nullable Scheduler running;

	/** The storage. */
	private final IndexLayer indexLayer;

	/** The scheduling data of the projects. */
	private final SchedulingData schedulingData;

	/** The worker threads. */
	private final List<WorkerThread> workers = new ArrayList<>();

	/** The time of the last check for dead connectors of each project. */
	private final Map<InternalProjectId, Long> lastDeadConnectorChecks = new ConcurrentHashMap<>();

	/** The number of wake-ups of the worker threads so far. */
	private long wakeUpCount = 0;

	/** Whether the scheduler was stopped. */
	private volatile boolean stopped = false;

	private Scheduler(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;
		schedulingData = new SchedulingData(indexLayer);
	}

	/** Starts a scheduler over the storage, stopping the one running before. */
	public static synchronized Scheduler start(IndexLayer indexLayer) throws StorageException {
		// Stopping the previous scheduler first waits up to the stop timeout per worker, all while
		// holding the class lock.
		if (running != null) {
			running.stop();
		}
		Scheduler scheduler = new Scheduler(indexLayer);
		int workerCount = MelnevoSystemProperties.WORKER_THREAD_COUNT.getValue();
		for (int i = 0; i < workerCount; i++) {
			scheduler.workers.add(new WorkerThread(scheduler, EWorkerLane.DEFAULT, i));
		}
		// Exactly one privileged worker, always with index 0, so there are WORKER_THREAD_COUNT + 1
		// threads in all.
		scheduler.workers.add(new WorkerThread(scheduler, EWorkerLane.PRIVILEGED, 0));
		scheduler.workers.forEach(Thread::start);
		// Published only after every worker thread has started.
		running = scheduler;
		LOGGER.info("Started the scheduler with {} worker threads", scheduler.workers.size());
		return scheduler;
	}

	/** Returns the running scheduler, if any. */
	public static Optional<Scheduler> getRunning() {
		return Optional.ofNullable(running);
	}

	/** Stops the worker threads and waits (a limited time) for their jobs to finish. */
	public void stop() {
		// Set before the wake-up so that a worker entering awaitWork afterwards does not start
		// waiting again.
		stopped = true;
		synchronized (Scheduler.class) {
			if (running == this) {
				running = null;
			}
		}
		wakeUpWorkers();
		for (WorkerThread worker : workers) {
			try {
				// A worker still busy after the timeout is left running, so stopping can take up
				// to the timeout times the number of workers.
				worker.join(STOP_TIMEOUT.toMillis());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored and the remaining workers are not waited for; the
				// log line is skipped.
				return;
			}
		}
		LOGGER.info("Stopped the scheduler");
	}

	/** Returns whether the scheduler was stopped. */
	public boolean isStopped() {
		return stopped;
	}

	/** Returns the storage. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the scheduling data of the projects. */
	public SchedulingData getSchedulingData() {
		return schedulingData;
	}

	/** Wakes up the idle worker threads, e.g. because jobs were scheduled. */
	public void wakeUpWorkers() {
		synchronized (this) {
			// The counter catches a wake-up that comes between a worker reading the count and
			// calling awaitWork, which notifyAll alone would miss.
			wakeUpCount++;
			notifyAll();
		}
	}

	/** Returns the number of wake-ups so far, to be passed to {@link #awaitWork(long, Duration)}. */
	public synchronized long getWakeUpCount() {
		return wakeUpCount;
	}

	/**
	 * Lets the calling worker thread wait until woken up or the time has passed; it does not wait if it was woken up
	 * since it read the wake-up count.
	 */
	public void awaitWork(long previousWakeUpCount, Duration maxWaitTime) throws InterruptedException {
		synchronized (this) {
			// A wait time under one millisecond becomes wait(0), which waits until notified with
			// no time limit. The wait can also end spuriously, so callers look for work again.
			if (!stopped && wakeUpCount == previousWakeUpCount) {
				wait(maxWaitTime.toMillis());
			}
		}
	}

	/** Returns whether the project is due for a check for dead repository connectors, and if so records the check. */
	public boolean isDeadConnectorCheckDue(InternalProjectId projectId) {
		long now = DateTimeUtils.millisNow();
		Long lastCheck = lastDeadConnectorChecks.get(projectId);
		// The first call for a project is always due.
		if (lastCheck != null && !DurationUtils.hasElapsed(DEAD_CONNECTOR_CHECK_INTERVAL, lastCheck)) {
			return false;
		}
		// Only due checks are recorded, so the next one comes one interval after the last due
		// check, e.g. at 60 s after a check at 0 s.
		lastDeadConnectorChecks.put(projectId, now);
		return true;
	}
}
