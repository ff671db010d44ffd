package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingData;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.Scheduler;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * A worker thread of the {@link Scheduler}. It goes over the projects, takes the next job of its lane from each and
 * runs it, then applies the result under the project's scheduling lock: on success the trigger's post-trigger
 * actions; on failure it runs the job again (if the trigger asks for it, {@value #MAX_RETRIES} times at most) or
 * rolls back the analysis of the job's commit. After a job of a periodic trigger the next run is scheduled. If no
 * project has a job to run, the worker sleeps until woken up or for at most {@link #MAX_SLEEP_TIME}.
 */
public class WorkerThread extends Thread {

	/** The longest time an idle worker sleeps before it looks for jobs again. */
	public static final Duration MAX_SLEEP_TIME = MelnevoSystemProperties.WORKER_MAX_SLEEP_MILLIS.getValue();

	private static final Logger LOGGER = LogManager.getLogger();

	/** How often a failed job of a trigger that asks for it is run again. */
	private static final int MAX_RETRIES = 3;

	/** The delay before a failed job is run again, multiplied with the number of the retry. */
	private static final Duration RETRY_DELAY = Duration.ofSeconds(10);

	/** The scheduler. */
	private final Scheduler scheduler;

	/** The lane of this worker. */
	private final EWorkerLane lane;

	/** Constructor. */
	public WorkerThread(Scheduler scheduler, EWorkerLane lane, int index) {
		// The name looks like "worker-privileged-2" and is the one the error log at the catch
		// below shows.
		super("worker-" + lane.name().toLowerCase() + "-" + index);
		this.scheduler = scheduler;
		this.lane = lane;
		// As a daemon thread, a worker never keeps the JVM alive on its own.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!scheduler.isStopped()) {
			// This count is read before the scan and handed to awaitWork, so a wake-up during the
			// scan can be told apart from an older one.
			long wakeUpCount = scheduler.getWakeUpCount();
			boolean ranJob = false;
			try {
				for (ProjectSchedulingData project : scheduler.getSchedulingData().getAllProjectSchedulingData()) {
					if (scheduler.isStopped()) {
						return;
					}
					// The non-short-circuit |= calls runNextJob for every project, so every
					// project gets its turn even after a job has run.
					ranJob |= runNextJob(project);
				}
			} catch (StorageException | RuntimeException e) {
				// An exception ends the scan of this pass. The loop goes on, and the worker sleeps
				// unless a job ran earlier in the pass.
				LOGGER.error("Error in worker " + getName() + ": " + e.getMessage(), e);
			}
			if (!ranJob) {
				try {
					scheduler.awaitWork(wakeUpCount, MAX_SLEEP_TIME);
				} catch (InterruptedException e) {
					// An interrupt ends the worker.
					return;
				}
			}
		}
	}

	/** Runs the project's next job of this worker's lane, if there is one; returns whether it did. */
	private boolean runNextJob(ProjectSchedulingData project) {
		// This is a cheap check that skips the scheduling lock for projects with nothing for this
		// lane.
		if (!project.mayHaveSchedulableJobFor(lane)) {
			checkForDeadConnectors(project);
			return false;
		}
		// The stamp is read before the job is taken. It is handed to recordNothingSchedulableFor
		// below.
		long assignedJobsStamp = scheduler.getSchedulingData().getAssignedJobsModificationStamp();
		// These are holders because a lambda cannot assign locals. They are not there for
		// concurrency.
		AtomicReference<ScheduledJob> nextJob = new AtomicReference<>();
		AtomicReference<ITrigger> trigger = new AtomicReference<>();
		project.runWithSchedulingHelper(helper -> {
			try {
				helper.extractAndAssignNextJob(lane).ifPresent(job -> {
					nextJob.set(job);
					// The trigger stays null if it cannot be compiled. The job is still run
					// through runJob, which treats it as failed.
					trigger.set(getTriggerOrNull(helper, job));
				});
			} catch (TriggerCompilationException | StorageException e) {
				LOGGER.error("Could not get the next job of " + project + ": " + e.getMessage(), e);
			}
		});
		if (nextJob.get() == null) {
			project.recordNothingSchedulableFor(lane, assignedJobsStamp);
			checkForDeadConnectors(project);
			return false;
		}
		// The job runs outside runWithSchedulingHelper, so other workers can serve the project
		// meanwhile.
		runJob(project, nextJob.get(), trigger.get());
		return true;
	}

	private static @Nullable ITrigger getTriggerOrNull(SchedulingHelper helper, ScheduledJob job) {
		try {
			return helper.getTriggerCache().getTrigger(job);
		} catch (TriggerCompilationException e) {
			LOGGER.error("Cannot compile the trigger of job " + job + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Checks the project for dead repository connectors, if that is due (done by the default lane only) and no job of
	 * the project runs: a running job (e.g. a change retriever that has just scheduled commits in its commit tree)
	 * may not have handed on its jobs yet.
	 */
	private void checkForDeadConnectors(ProjectSchedulingData project) {
		if (lane == EWorkerLane.DEFAULT && scheduler.isDeadConnectorCheckDue(project.getInternalProjectId())) {
			AtomicBoolean jobRunning = new AtomicBoolean();
			// Any assigned job counts as running and postpones the check.
			project.runWithSchedulingHelper(helper -> jobRunning.set(!helper.getAssignedJobs().isEmpty()));
			if (jobRunning.get()) {
				return;
			}
			try {
				project.runDeadConnectorCheck();
			} catch (StorageException e) {
				LOGGER.error("Could not check " + project + " for dead connectors: " + e.getMessage(), e);
			}
		}
	}

	/** Runs the job and applies its result. */
	private void runJob(ProjectSchedulingData project, ScheduledJob job, @Nullable ITrigger trigger) {
		// With this empty default, a failed job applies no post-trigger actions.
		Collection<? extends IPostTriggerAction> actions = List.of();
		Throwable failure = null;
		try {
			if (trigger == null) {
				// A missing trigger takes the failure path, so the job is still removed from the
				// assigned jobs and may be rolled back.
				throw new TriggerCompilationException("The trigger of the job cannot be compiled");
			}
			LOGGER.debug("Running job {}", job);
			actions = trigger.execute(job, scheduler.getIndexLayer());
		} catch (Exception | AssertionError e) {
			LOGGER.error("Job " + job + " failed: " + e.getMessage(), e);
			failure = e;
		}
		// These are effectively final copies for the lambda below.
		Collection<? extends IPostTriggerAction> postTriggerActions = actions;
		Throwable jobFailure = failure;
		project.runWithSchedulingHelper(helper -> {
			try {
				// The job is removed first, so it no longer counts as assigned even if an action
				// below fails.
				helper.getAssignedJobs().removeJob(job);
				if (jobFailure == null) {
					for (IPostTriggerAction action : postTriggerActions) {
						action.apply(helper, job);
					}
				} else {
					handleFailure(helper, job, trigger, jobFailure);
				}
				project.getProgressPublisher().publish();
			} catch (StorageException | RuntimeException e) {
				LOGGER.error("Could not apply the result of job " + job + ": " + e.getMessage(), e);
			}
		});
		// The next run is scheduled whether the job succeeded or failed, after the scheduling lock
		// is released.
		if (trigger != null && trigger.isPeriodic()) {
			project.runWithPeriodicJobSupport(
					periodicJobSupport -> periodicJobSupport.scheduleNextRun(job.getTriggerId(), trigger.getPeriod().get()));
		}
		// Other workers are woken because the result may have made new jobs schedulable.
		scheduler.wakeUpWorkers();
	}

	/**
	 * Runs the failed job again if its trigger asks for it and it has retries left; otherwise rolls back the
	 * analysis of its commit (including the commit), if it has one and may cause rollbacks.
	 */
	private static void handleFailure(SchedulingHelper helper, ScheduledJob job, @Nullable ITrigger trigger,
			Throwable failure) throws StorageException {
		// Retries 1, 2 and 3 are delayed by 10 s, 20 s and 30 s. A fourth failure, with retry
		// count 3, goes on to rollback.
		if (trigger != null && trigger.shouldRescheduleOnError() && job.getRetryCount() < MAX_RETRIES) {
			int retry = job.getRetryCount() + 1;
			helper.rescheduleJob(ScheduledJob.copyWithRescheduleUpdate(job, retry, (int) RETRY_DELAY.toMillis() * retry));
			return;
		}
		JobDescriptor jobDescriptor = job.getJob();
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		// A failed rollback job never schedules another rollback, so failures cannot chain
		// rollbacks.
		if (commit == null || !jobDescriptor.isRollbackRelevant()
				|| RollbackTrigger.TRIGGER_ID.equals(jobDescriptor.getTriggerId())) {
			return;
		}
		RollbackRequest.Builder rollback = RollbackRequest.builder()
				.withRollbackCommit(commit, RollbackRequest.ERollbackInclusiveness.INCLUSIVE)
				.withReason("Job " + jobDescriptor + " failed: " + failure.getMessage());
		if (jobDescriptor.getRollbackId() != null) {
			rollback.withId(jobDescriptor.getRollbackId());
		}
		helper.scheduleRollback(rollback.build(), jobDescriptor);
	}
}
