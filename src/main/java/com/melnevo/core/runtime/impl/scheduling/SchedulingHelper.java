package com.melnevo.core.runtime.impl.scheduling;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.collections.DurableIdGenerator;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Provides functionality to facilitate scheduling for a specific project.
 */
public class SchedulingHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	private final InternalProjectId internalProjectId;

	private final IndexLayer indexLayer;

	private final SchedulingData globalSchedulingData;

	/**
	 * Supplies the jobs of all projects that are already assigned to a worker.
	 */
	private final SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobsSupplier;

	/**
	 * Queue containing all jobs not yet assigned to a worker thread.
	 */
	private final JobQueue jobQueue;

	/**
	 * Jobs currently assigned to worker threads for execution.
	 */
	private final AssignedJobs assignedJobs;

	/**
	 * The project's {@link TriggerCache}.
	 */
	private final TriggerCache triggerCache;

	/** The project's analysis progress. */
	private final ProjectAnalysisProgress progress;

	/**
	 * The ID generator to use for generating unique IDs for {@link ScheduledJob}s.
	 */
	private final DurableIdGenerator idGenerator;

	public SchedulingHelper(InternalProjectId internalProjectId, IndexLayer indexLayer, JobQueue jobQueue,
			AssignedJobs assignedJobs, TriggerCache triggerCache, ProjectAnalysisProgress progress,
			DurableIdGenerator idGenerator, SchedulingData globalSchedulingData) {
		this.internalProjectId = internalProjectId;
		this.indexLayer = indexLayer;
		this.globalSchedulingData = globalSchedulingData;
		this.overallAssignedJobsSupplier = globalSchedulingData::getOverallAssignedJobs;
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
		this.triggerCache = triggerCache;
		this.progress = progress;
		this.idGenerator = idGenerator;
	}

	/**
	 * Calculates the offset in seconds, which should be added to the creation times
	 * of all analysis jobs related to this project.
	 */
	public Duration getSchedulingOffset(Duration triggerPeriod) {
		// The fractional product is truncated toward zero. For example, a 600 s period with factor
		// 0.25 gives 150 s, and 0.2501 still gives 150 s. Sub-second parts of the period are
		// ignored.
		long offsetSeconds = (long) (triggerPeriod.getSeconds() * globalSchedulingData.getProjectOffsetFactor(internalProjectId));
		return Duration.ofSeconds(offsetSeconds);
	}

	/**
	 * Schedules a new analysis job.
	 */
	public void scheduleJob(JobDescriptor job) {
		// Zero is passed as the earliest timestamp, so the job can run immediately, and as the
		// retry count, so it starts with no retries.
		scheduleJobWithInputDeltas(job, PairList.emptyPairList(), PairList.emptyPairList(), 0L, 0);
	}

	/**
	 * Schedules a new analysis job to reschedule the given ScheduledJob. Its input
	 * deltas and virtual stores are included in the reschedule.
	 */
	public void rescheduleJob(ScheduledJob scheduledJob) {
		// Carries over the original timestamp and retry count, so a rescheduled job is not run
		// earlier than allowed and its retry count is not reset.
		scheduleJobWithInputDeltas(scheduledJob.getJob(), scheduledJob.getInputDeltas(), scheduledJob.getVirtualStores(),
				scheduledJob.getEarliestScheduleTimestamp(), scheduledJob.getRetryCount());
	}

	/**
	 * Schedules a new {@link ScheduledJob} for the given {@link JobDescriptor}
	 * using the given delta as input.
	 *
	 * @param job             the job to schedule
	 * @param storeAndDeltaId the store and the ID of the delta to run the job on.
	 * @param virtualStoreId  ID of the virtual store which the trigger may access.
	 *                        A null value indicates to have no virtual store.
	 */
	public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId,
			@Nullable Long virtualStoreId) {
		// A virtual store is always bound to the same store as the input delta.
		PairList<String, Long> virtualStores;
		if (virtualStoreId == null) {
			virtualStores = PairList.emptyPairList();
		} else {
			virtualStores = PairList.from(storeAndDeltaId.getFirst(), virtualStoreId);
		}
		scheduleJobWithInputDeltas(job, PairList.fromPairs(storeAndDeltaId), virtualStores, 0L, 0);
	}

	private void scheduleJobWithInputDeltas(JobDescriptor job, PairList<String, Long> inputDeltas,
			PairList<String, Long> virtualStores, long earliestTimestampToRun, int retryCount) {
		LOGGER.debug("Scheduled new job " + job);
		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			// The rollback check must run before the job is queued, so that a rollback job is
			// inserted ahead of the job that caused it.
			boolean causedRollback = checkForRollback(job, trigger);
			// A job that triggered a rollback is still queued when its trigger asks to be
			// preserved. Otherwise it is dropped, because the rollback job just queued will redo
			// the work.
			if (!causedRollback || trigger.preserveInCaseOfRollback()) {
				// Only write stores that are delta stores become required deltas. For example, a
				// trigger writing stores A and B, where only B is a delta store, yields {B}.
				Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
						triggerCache.getAllDeltaStores());
				ScheduledJob scheduledJob = new ScheduledJob(idGenerator.getNextId(), job, requiredDeltas, inputDeltas,
						virtualStores, earliestTimestampToRun, retryCount);
				jobQueue.insertJob(scheduledJob);
				progress.updateProgress(job, trigger);
			}
		} catch (StorageException | TriggerCompilationException e) {
			LOGGER.error(
					"Exception during job scheduling for project " + internalProjectId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Schedules a rollback if the job causes one. Returns whether a rollback was
	 * caused.
	 */
	private boolean checkForRollback(JobDescriptor job, ITrigger trigger) throws StorageException {
		// The checks are ordered from cheapest to most expensive, so the commit-children index is
		// only opened for jobs that can actually conflict.
		if (job.getSchedulingCommit() == null) {
			// Job not relevant for rollback detection
			return false;
		}
		if (!trigger.canCauseSchedulingConflicts() || !job.isRollbackRelevant()) {
			// No conflict, no rollback
			return false;
		}
		if (RollbackTrigger.TRIGGER_ID.equals(job.getTriggerId())) {
			// Rollback jobs themselves never cause another rollback
			return false;
		}

		CommitChildrenIndex commitChildrenIndex = CommitChildrenIndex.open(indexLayer,
				job.getInternalProjectId());
		Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress
				.getPotentialConflictInfo(job.getSchedulingCommitDescriptor(), trigger.getTransitiveWriteStores(),
						trigger instanceof PrivilegedTrigger, job.getRollbackId(), commitChildrenIndex);
		if (conflictInfo.isPresent()) {
			performRollback(conflictInfo.get(), job);
			return true;
		}
		return false;
	}

	private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo,
			JobDescriptor rollbackCausingJob) throws StorageException {
		String rollbackMessage = "Performing rollback from " + conflictInfo.getConflictCommit() + " to "
				+ rollbackCausingJob.getSchedulingCommit() + " in project "
				+ loadPublicProjectId();
		RollbackRequest.Builder rollbackRequestBuilder = RollbackRequest.builder();
		// The job's scheduling commit is non-null at this point, because checkForRollback returns
		// before reaching here when it is absent.
		CommitDescriptor schedulingCommit = Objects.requireNonNull(rollbackCausingJob.getSchedulingCommitDescriptor());
		// A forced rollback excludes the scheduling commit, so that commit itself is kept. A
		// conflict-caused rollback includes it, so that commit is analyzed again.
		if (ForceRollbackTrigger.TRIGGER_ID.equals(rollbackCausingJob.getTriggerId())) {
			rollbackMessage = rollbackMessage + ". " + rollbackCausingJob.getSchedulingReason();
			rollbackRequestBuilder.withRollbackCommit(schedulingCommit,
					RollbackRequest.ERollbackInclusiveness.EXCLUSIVE);
		} else {
			rollbackMessage = rollbackMessage + " caused by job " + rollbackCausingJob + " due to conflict: "
					+ conflictInfo.getConflictDetails();
			rollbackRequestBuilder.withRollbackCommit(schedulingCommit,
					RollbackRequest.ERollbackInclusiveness.INCLUSIVE);
		}
		rollbackRequestBuilder.withReason(rollbackMessage).withId(conflictInfo.getRollbackId());

		LOGGER.warn(rollbackMessage);
		scheduleRollback(rollbackRequestBuilder.build(), rollbackCausingJob);
	}

	/**
	 * Schedules a rollback request with the provided {@link JobDescriptor} as
	 * {@link #rollbackShouldBePostponed(RollbackRequest, JobDescriptor)
	 * cause of rollback}. If {@code rollbackJob} is {@code null} the
	 * {@link RollbackTrigger} has no causing job.
	 */
	public void scheduleRollback(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		if (rollbackShouldBePostponed(rollbackRequest, rollbackJob)) {
			LOGGER.warn("Postponing rollback {} for manual inspection", rollbackRequest);
			// A postponed rollback is only stored for manual inspection. No rollback job is
			// queued, and the analysis state is left unchanged.
			PostponedRollbackIndex postponedRollbackIndex = indexLayer.openProjectIndex(internalProjectId,
					PostponedRollbackIndex.class, null);
			postponedRollbackIndex.insertPostponedRollback(rollbackRequest);
		} else {
			// The duplicate check is skipped for the special "rollback requested" commit. Such
			// requests are always queued, even if another one is already waiting.
			if (!RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(rollbackRequest.schedulingCommit())
					&& jobQueue.existsJobForCommit(RollbackTrigger.TRIGGER_ID, rollbackRequest.schedulingCommit())) {
				LOGGER.warn(
						"Skipping rollback scheduling for project {} — a RollbackTrigger for commit {} already exists. Skipped rollback: {}",
						loadPublicProjectId(), rollbackRequest.schedulingCommit(), rollbackRequest);
			} else {
				JobDescriptor rollbackJobDescriptor = JobDescriptor.forRollback(internalProjectId, rollbackRequest,
						RollbackTrigger.class);
				jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(), rollbackJobDescriptor));
				// The analysis state is moved only when a rollback job was actually queued, not
				// when the rollback was postponed or skipped as a duplicate.
				progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
			}
		}
	}

	private boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		return new PostponedRollbackDecider(indexLayer, internalProjectId, this::loadPublicProjectId, progress)
				.rollbackShouldBePostponed(rollbackRequest, rollbackJob);
	}

	/**
	 * Checks whether there a job waiting to get scheduled for the given
	 * combination of {@link TriggerId} and {@link CommitDescriptor}.
	 *
	 * @param includeAssignedJobs
	 *            If this is set to false, only the {@link JobQueue} will be
	 *            checked. Otherwise, both the queue of jobs waiting to get
	 *            scheduled AND the list of jobs currently getting processed
	 *            are checked.
	 */
	public boolean existsJob(TriggerId<?> triggerId, CommitDescriptor commitDescriptor, boolean includeAssignedJobs) {
		// A null commit widens the lookup to any job of the trigger, regardless of its commit.
		// Assigned jobs are only checked when requested.
		if (commitDescriptor == null) {
			return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerId))
					|| jobQueue.existsJobForTrigger(triggerId);
		}
		return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerId, commitDescriptor))
				|| jobQueue.existsJobForCommit(triggerId, commitDescriptor);
	}

	/**
	 * Checks whether there are jobs for the given trigger ID without scheduling
	 * commits. Only looks at the job queue, jobs already assigned to a worker are
	 * ignored.
	 */
	public boolean existsJobWithoutSchedulingCommit(TriggerId<?> triggerId) {
		return jobQueue.existsJobWithoutSchedulingCommit(triggerId);
	}

	public TriggerCache getTriggerCache() {
		return triggerCache;
	}

	public JobQueue getJobQueue() {
		return jobQueue;
	}

	public ProjectAnalysisProgress getProgress() {
		return progress;
	}

	public AssignedJobs getAssignedJobs() {
		return assignedJobs;
	}

	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	public PublicProjectId loadPublicProjectId() {
		try {
			return indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		} catch (StorageException e) {
			// Callers receive an unchecked exception, which lets this method be used as a supplier
			// in log calls and in the postponement decider.
			throw new IllegalStateException("Could not resolve PublicProjectId for %s".formatted(internalProjectId), e);
		}
	}

	public DurableIdGenerator getIdGenerator() {
		return idGenerator;
	}

	/**
	 * Only when the delta is not used by another {@link ScheduledJob}, it is
	 * safe to be pruned.
	 */
	public boolean isUnusedDelta(long deltaId) {
		// A delta is prunable only if neither the assigned jobs nor the queued jobs reference it.
		return assignedJobs.isUnusedDelta(deltaId) && jobQueue.isUnusedDelta(deltaId);
	}

	/**
	 * Only when the ID is not used by another {@link ScheduledJob}, it is safe
	 * to be pruned.
	 */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		// This follows the same rule as deltas: the virtual store must be unused in both the
		// assigned jobs and the queue.
		return assignedJobs.isUnusedVirtualStore(virtualStoreId) && jobQueue.isUnusedVirtualStore(virtualStoreId);
	}

	/**
	 * Extracts a job for the given project if an eligible one exists and assigns it
	 * to the current task. If there currently isn't any eligible job, this method
	 * will return {@link Optional#empty()}.
	 * 
	 * @param workerLane
	 *            {@link EWorkerLane} of the worker which wants to allocate a new
	 *            job.
	 */
	public Optional<ScheduledJob> extractAndAssignNextJob(EWorkerLane workerLane)
			throws TriggerCompilationException, StorageException {
		// This guard avoids the log call when tracing is off. The project id is passed as a
		// supplier, so the index lookup only happens if the message is built.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.traceEntry("Trying to find next job for project {}", this::loadPublicProjectId);
		}

		// The selection mode is re-evaluated on every call, so that once project deletion starts,
		// only privileged jobs are handed out.
		Optional<ScheduledJob> assignedJob = jobQueue.extractAndAssignNextJob(getJobSelectionMode(),
				overallAssignedJobsSupplier, workerLane);
		if (assignedJob.isPresent()) {
			ScheduledJob job = assignedJob.get();
			// Jobs accessing remote resources may be rate limited. Therefore, we
			// signal pre-emptive rate limiting on successfully allocating such a job. This prevents 
			// allocating another job for the same resource until the configured rate limiting 
			// duration has passed.
			signalPreEmptiveRateLimiting(job.getJob().getRemoteResource());
			// Written stores are recorded at assignment time rather than at scheduling time.
			// Conflict detection therefore sees the stores of jobs that are actually running.
			progress.updateWrittenStores(job.getSchedulingCommitDescriptor(),
					triggerCache.getTrigger(job).getWriteStores(), job);
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Found job {} for project {}", () -> assignedJob.orElse(null), this::loadPublicProjectId);
		}
		return assignedJob;
	}

	private EJobSelectionMode getJobSelectionMode() {
		if (assignedJobs.isDeletingProject()) {
			return EJobSelectionMode.PRIVILEGED_ONLY;
		}
		return EJobSelectionMode.ALL_JOBS;
	}

	/**
	  * Signal (remote) resource that rate limiting needs to be done in order to not overwhelm it with
	  * requests for the pre-emptive rate limiting duration configured for the resource.
	  */
	@VisibleForTesting
	public void signalPreEmptiveRateLimiting(RateLimitableResource remoteResource) {
		// Jobs without a remote resource need no rate limiting.
		if (remoteResource == null) {
			return;
		}
		Duration preEmptiveRateLimitingDuration = preEmptiveRateLimitingMillisPerResource.get(remoteResource);
		// A zero or negative configured duration disables pre-emptive rate limiting for that
		// resource.
		if (!preEmptiveRateLimitingDuration.isPositive()) {
			return;
		}
		signalRateLimiting(remoteResource, DateTimeUtils.now().plus(preEmptiveRateLimitingDuration));
	}
	

	/**
	 * Determines whether there is any job with a non-null scheduling commit that is currently
	 * running or ready to run.
	 */
	public boolean isNonNullSchedulingCommitJobRunningOrReady() {
		return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty()
				|| !jobQueue.getAllNonNullSchedulingCommits().isEmpty();
	}

	/**
	 * Determines whether scheduling is blocked and no more jobs for the current
	 * project are possible because of a scheduling error that occurred.
	 */
	public boolean isSchedulingDeadlock() throws StorageException {
		if (!assignedJobs.isEmpty()) {
			// If there is a job running, then we cannot conclude that the current state is a deadlock.
			return false;
		}
		if (jobQueue.isEmpty()) {
			// We are done with that project.
			return false;
		}
		// A job whose earliest timestamp is in the future would also make the poll return null.
		// Treating that case as a deadlock would be a false alarm.
		if (containsDelayedJobs(jobQueue)) {
			// If jobs are delayed, we can only check if it is a deadlock later.
			return false;
		}
		try {
			// try to fetch a job and see if we can continue
			return jobQueue.pollBestJob(EJobSelectionMode.ALL_JOBS, Collections::emptyList, EWorkerLane.DEFAULT) == null;
		} catch (TriggerCompilationException e) {
			// This is wrapped so that callers only have to handle StorageException.
			throw new StorageException(e);
		}
	}

	private static boolean containsDelayedJobs(JobQueue jobQueue) {
		long now = System.currentTimeMillis();
		return jobQueue.getAllJobs().stream().anyMatch(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now);
	}

	/**
	 * Mark the project associated with this helper instance, so that it is
	 * recalculated on next access.
	 */
	public void invalidateProject() {
		globalSchedulingData.invalidateProject(internalProjectId);
	}

	@Override
	public String toString() {
		return "Project scheduling helper for project " + internalProjectId;
	}

	public void signalRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) {
		globalSchedulingData.getRateLimitingSupport().signalRateLimiting(remoteResource, earliestAllowedAccess);
	}
	
	/**
	 * Loaded lazily per resource and then cached for the lifetime of this helper, so a change to
	 * the system properties is not picked up for resources already looked up. A resource without
	 * its own entry falls back to the default delay. Either property being null fails the load
	 * with a NullPointerException.
	 */
	private final LoadingCache<RateLimitableResource, Duration> preEmptiveRateLimitingMillisPerResource = Caffeine.newBuilder().build(remoteResource ->
					Objects.requireNonNull(MelnevoSystemProperties.PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE.getValue())
							.getOrDefault(remoteResource, Objects.requireNonNull(MelnevoSystemProperties.PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_DEFAULT.getValue())));
	
}
