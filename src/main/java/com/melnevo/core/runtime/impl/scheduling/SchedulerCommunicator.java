package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.worker.WorkerThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.date.DurationUtils;
import org.jspecify.annotations.Nullable;

/**
 * Hands jobs to the running {@link Scheduler}; the storage of the scheduler is used (the given index layer is a view
 * of it). Starting a trigger runs it soon: a queued job of it that is not bound to a commit (e.g. the next run of a
 * periodic trigger) is moved to now, otherwise a job is scheduled. A trigger started by class from outside the worker
 * threads (i.e. by a service) is waited for (at most {@link #MAX_WAIT_TIME}), so that the caller sees its result.
 */
public final class SchedulerCommunicator implements ISchedulerCommunicator {

	/** The instance. */
	public static final SchedulerCommunicator INSTANCE = new SchedulerCommunicator();

	private static final Logger LOGGER = LogManager.getLogger();

	/** The longest time a service waits for a trigger it started. */
	private static final Duration MAX_WAIT_TIME = Duration.ofSeconds(30);

	/** The time between two looks whether a started trigger has run. */
	private static final long WAIT_POLL_MILLIS = 10;

	private SchedulerCommunicator() {
	}

	@Override
	public void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
			Class<?> triggerClass) throws StorageException {
		Scheduler scheduler = getScheduler();
		List<TriggerId<?>> triggerIds = new ArrayList<>();
		// Matched by class name, so every configured trigger of the class is started.
		for (TriggerDescription trigger : scheduler.getIndexLayer()
				.openProjectIndex(projectId, TriggerIndex.class, null).getAllTriggers()) {
			if (trigger.getTriggerId().getTriggerClassName().equals(triggerClass.getName())) {
				triggerIds.add(trigger.getTriggerId());
			}
		}
		// Without a configured trigger of the class, its unqualified id is used, which the trigger
		// cache compiles on first use.
		if (triggerIds.isEmpty()) {
			triggerIds.add(TriggerId.of(triggerClass));
		}
		List<Long> jobIds = new ArrayList<>();
		String reason = "Started externally";
		// A trigger whose job cannot be found in the queue afterwards adds no id and is not waited
		// for.
		runWithSchedulingHelper(scheduler, projectId, helper -> triggerIds
				.forEach(triggerId -> runTriggerSoon(helper, triggerId, reason, null).ifPresent(jobIds::add)));
		scheduler.wakeUpWorkers();
		// Worker threads never wait here, so a job that starts a trigger does not hold its worker
		// until that trigger runs.
		if (!(Thread.currentThread() instanceof WorkerThread)) {
			awaitJobs(scheduler, projectId, jobIds);
		}
	}

	@Override
	public void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
			String triggerName) throws StorageException {
		Scheduler scheduler = getScheduler();
		TriggerDescription trigger = scheduler.getIndexLayer().openProjectIndex(projectId, TriggerIndex.class, null)
				.getTrigger(triggerName);
		// An unknown name is only logged; nothing is scheduled. Unlike the class overload, this
		// one never waits.
		if (trigger == null) {
			LOGGER.warn("Project {} has no trigger {} to start", projectId, triggerName);
			return;
		}
		runWithSchedulingHelper(scheduler, projectId,
				helper -> runTriggerSoon(helper, trigger.getTriggerId(), "Started externally", null));
		scheduler.wakeUpWorkers();
	}

	@Override
	public void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		Scheduler scheduler = getScheduler();
		// The job goes to the project given by the job itself.
		runWithSchedulingHelper(scheduler, job.getInternalProjectId(), helper -> helper.scheduleJob(job));
		scheduler.wakeUpWorkers();
	}

	@Override
	public void scheduleChangeSynchronizer(IndexLayer indexLayer, InternalProjectId projectId,
			TriggerId<?> changeSynchronizerId, SchedulingReason reason) throws StorageException {
		Scheduler scheduler = getScheduler();
		runWithSchedulingHelper(scheduler, projectId,
				helper -> runTriggerSoon(helper, changeSynchronizerId, reason.text(), null));
		scheduler.wakeUpWorkers();
	}

	/**
	 * Lets the trigger run soon: moves its queued job without scheduling commit to now, or schedules a job (carrying
	 * the rollback id of the causing job, if any). Returns the id of the queued job, if it could be scheduled.
	 */
	public static Optional<Long> runTriggerSoon(SchedulingHelper helper, TriggerId<?> triggerId, String reason,
			@Nullable ScheduledJob causingJob) {
		// Only jobs not bound to a commit are moved; commit-bound jobs of the trigger stay queued,
		// and a new job is scheduled instead.
		for (ScheduledJob queuedJob : helper.getJobQueue().getJobsForCommit(null)) {
			// False means the job was no longer in the queue, so the search goes on.
			if (queuedJob.getTriggerId().equals(triggerId) && helper.getJobQueue().removeJob(queuedJob)) {
				// Retry count and id stay; the delay of 0 clears the earliest schedule time.
				helper.rescheduleJob(ScheduledJob.copyWithRescheduleUpdate(queuedJob, queuedJob.getRetryCount(), 0));
				// The first matching job in the queue is returned, which need not be the moved one
				// if the trigger has several.
				return findQueuedJobId(helper, triggerId);
			}
		}
		// Without a causing job the new job has no rollback id.
		String rollbackId = causingJob == null ? null : causingJob.getJob().getRollbackId();
		helper.scheduleJob(new JobDescriptor(helper.getInternalProjectId(), triggerId, null, null, reason)
				.withRollbackId(rollbackId));
		// Empty if scheduling put no commit-free job of the trigger into the queue.
		return findQueuedJobId(helper, triggerId);
	}

	private static Optional<Long> findQueuedJobId(SchedulingHelper helper, TriggerId<?> triggerId) {
		return helper.getJobQueue().getJobsForCommit(null).stream().filter(job -> job.getTriggerId().equals(triggerId))
				.map(ScheduledJob::getId).findFirst();
	}

	/** Waits until none of the jobs is queued or assigned any more, or the wait time has passed. */
	private static void awaitJobs(Scheduler scheduler, InternalProjectId projectId, List<Long> jobIds)
			throws StorageException {
		long start = DateTimeUtils.millisNow();
		// An atomic flag because the lambda below cannot assign a local variable.
		AtomicBoolean pending = new AtomicBoolean(true);
		while (pending.get()) {
			// Gives up after MAX_WAIT_TIME with only a warning; the caller gets no exception.
			if (DurationUtils.hasElapsed(MAX_WAIT_TIME, start)) {
				LOGGER.warn("Jobs {} of project {} have not run within {}", jobIds, projectId, MAX_WAIT_TIME);
				return;
			}
			// Each poll, every WAIT_POLL_MILLIS, takes the project's scheduling helper. An empty
			// id list ends the loop on the first poll.
			runWithSchedulingHelper(scheduler, projectId,
					helper -> pending.set(jobIds.stream().anyMatch(id -> isQueuedOrAssigned(helper, id))));
			if (pending.get()) {
				try {
					Thread.sleep(WAIT_POLL_MILLIS);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and waiting ends early.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private static boolean isQueuedOrAssigned(SchedulingHelper helper, long jobId) {
		// A job stays pending while queued or assigned, including when rescheduled with the same
		// id.
		return helper.getJobQueue().getAllJobs().stream().anyMatch(job -> job.getId() == jobId)
				|| helper.getAssignedJobs().getAllJobs().stream().anyMatch(job -> job.getId() == jobId);
	}

	private static void runWithSchedulingHelper(Scheduler scheduler, InternalProjectId projectId,
			Consumer<SchedulingHelper> action) throws StorageException {
		try {
			scheduler.getSchedulingData().getProjectSchedulingData(projectId).runWithSchedulingHelper(action);
		} catch (TriggerCompilationException e) {
			// Callers of the communicator see only storage exceptions.
			throw new StorageException("Could not load the triggers of project " + projectId, e);
		}
	}

	private static Scheduler getScheduler() {
		// The index layer passed to the public methods is not used; all work goes through the
		// running scheduler's storage.
		return Scheduler.getRunning().orElseThrow(() -> new IllegalStateException("The scheduler is not running"));
	}
}
