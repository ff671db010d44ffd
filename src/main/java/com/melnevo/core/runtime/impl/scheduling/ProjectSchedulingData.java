package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import com.melnevo.core.runtime.impl.worker.WorkerThread;

import jakarta.enterprise.inject.spi.CDI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.collections.DurableIdGenerator;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.date.DurationUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Container holding all scheduling-relevant data for a single project.
 * <ul>
 * <li>The {@link JobQueue}</li>
 * <li>A {@link BranchAnalysisStateIndex} instance</li>
 * <li>A cache for {@link ITrigger} instances</li>
 * <li>The set of jobs that are currently handed out to worker threads</li>
 * </ul>
 * <p>
 * These fields are gathered in one class to hide the dependencies between them. The fields may not be accessed directly
 * but only be accessed through the {@link ProjectSchedulingData#runWithSchedulingHelper(Consumer)} method, which takes
 * a {@link Consumer} which in turn gets a {@link SchedulingHelper} instance that allows to perform scheduling-related
 * operations.
 */
public class ProjectSchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The duration for which information about unsuccessful searches is kept. Lookups during this period are cheap and
	 * can just re-check, if the cached state still applies.
	 */
	private static final Duration EMPTY_SEARCH_CACHE_DURATION = WorkerThread.MAX_SLEEP_TIME;

	/** Contains all scheduling-relevant data that may be modified and read while scheduling. */
	private final SchedulingHelper schedulingHelper;

	/** Overall scheduling data, is also referenced by {@link #schedulingHelper}. */
	private final SchedulingData globalSchedulingData;

	/** Responsible for handling and re-scheduling periodic jobs */
	private final PeriodicJobSupport periodicJobSupport;

	/** Contains progress data for all relevant branches of the project */
	private final ProjectProgressPublisher progressPublisher;

	/**
	 * If this value is greater than zero, at least one thread has locked the entire {@link #schedulingHelper} object.
	 */
	private final AtomicInteger lockCount = new AtomicInteger();

	/**
	 * Whether the {@link TriggerCache} needs to be reloaded before scheduling new jobs.
	 */
	private boolean needsTriggerReload = false;

	/**
	 * Per-lane memo of the last fruitless job search; see recordNothingSchedulableFor.
	 */
	private final Map<EWorkerLane, EmptySearchResult> lastEmptySearchPerLane = new ConcurrentHashMap<>();

	private final IndexLayer indexLayer;

	/**
	 * Creates the scheduling data for the given project.
	 */
	/* package */ ProjectSchedulingData(
			InternalProjectId projectId,
			IndexLayer indexLayer,
			DurableIdGenerator idGenerator,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			SchedulingData globalSchedulingData
	) throws StorageException, TriggerCompilationException {
		this.indexLayer = indexLayer;

		TriggerCache triggerCache = new TriggerCache(projectId, indexLayer);

		PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, projectId);
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectId);
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = indexLayer.openBranchAnalysisStateIndex(projectId);

		ProjectAnalysisProgress progress = new ProjectAnalysisProgress(performanceIndex, progressIndex, projectId,
				indexLayer);

		this.globalSchedulingData = globalSchedulingData;

		AssignedJobs assignedJobs = new AssignedJobs(progressIndex, globalSchedulingData::recordAssignedJobsChange);
		PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle = CDI.current()
				.select(PrivilegedTriggerWriteStoreOracle.class).get();
		JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
				globalSchedulingData.getRateLimitingSupport(), privilegedTriggerWriteStoreOracle);

		// Jobs still recorded as assigned to workers are put back into the queue in order to pick them up again
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			assignedJobs.removeJob(job);
			jobQueue.insertJob(job);
		}

		// Drops jobs whose trigger no longer exists in the cache, which would otherwise fail on
		// trigger lookup during scheduling.
		jobQueue.removeJobsWithoutTrigger();

		schedulingHelper = new SchedulingHelper(
				projectId, indexLayer, jobQueue, assignedJobs, triggerCache, progress, idGenerator, globalSchedulingData);

		periodicJobSupport = new PeriodicJobSupport(projectId, progressIndex, schedulingHelper, indexLayer);

		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex,
				commitDescriptorIndex, assignedJobs, jobQueue, progress, triggerCache);
	}

	/**
	 * Allows to access {@link SchedulingHelper} with the proper mutex acquired.
	 */
	public void runWithSchedulingHelper(
			Consumer<SchedulingHelper> action) {
		synchronized (schedulingHelper) {
			// Counted before the reload so isPartiallyLocked also reports threads busy reloading
			// triggers.
			lockCount.incrementAndGet();
			// Runs under the helper's mutex, so the reload and the action see a consistent trigger
			// cache and queue.
			reloadTriggersIfNeeded();
			try {
				action.accept(schedulingHelper);
			} finally {
				lockCount.decrementAndGet();
			}
		}
	}

	public ProjectProgressPublisher getProgressPublisher() {
		return progressPublisher;
	}

	/**
	 * Allows to access {@link PeriodicJobSupport} with the proper mutex acquired.
	 */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> action) {
		// Takes the scheduling helper lock first, so periodic job support is always locked in the
		// same order and triggers are reloaded beforehand.
		runWithSchedulingHelper(ignored -> {
			synchronized (periodicJobSupport) {
				action.accept(periodicJobSupport);
			}
		});
	}

	/**
	 * If there are no more jobs scheduled or running, we may have a dead, i.e. disappeared repository connector that
	 * would block scheduling. Runs a check for those dead connectors and makes sure a rollback is triggered if
	 * necessary.
	 */
	public void runDeadConnectorCheck() throws StorageException {
		if (EFeatureToggle.DISABLE_DEAD_CONNECTOR_CHECK.isEnabled() || SchedulingConstants.isMaintenance(
				getInternalProjectId())) {
			return;
		}
		synchronized (schedulingHelper) {
			// A check only makes sense when no commit job is pending, unless the queue is
			// deadlocked; in that case the check continues so pre-announcements can be rolled
			// back.
			if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady() && !schedulingHelper.isSchedulingDeadlock()) {
				return; // a check can only make sense when there are no triggered jobs left
			}
		}
		Map<String, Long> rollbackMap = new HashMap<>();
		Set<String> storesWithDeadEntries = new HashSet<>();
		// Iterates without holding the helper lock; queue lookups inside may see concurrent
		// changes.
		CommitTreeIndex.listCommitTrees(indexLayer.openProjectStorageSystem(getInternalProjectId()))
				.forEach((storeName, commitTree) -> {
					for (ICommitTreeNode node : commitTree.getAllNodes()) {
						boolean jobShouldBeScheduled =
								node.getState() == ECommitTreeNodeState.SCHEDULED && node.getAdjustedTimestamp()
										.isPresent();
						if (jobShouldBeScheduled && !schedulingHelper.getJobQueue()
								.existsJobForCommit(node.getCommitDescriptorWithAdjustedTimestamp())) {
							// found dead entry -> roll back!
							rollbackMap.merge(node.getBranchName(), node.getAdjustedTimestamp().getAsLong() - 1,
									Math::min);
							storesWithDeadEntries.add(storeName);
						}
					}
				});
		// Must run before the emptiness check so a deadlock without dead connectors still produces
		// a rollback.
		updateRollbackCommitsFromPreAnnouncements(rollbackMap);
		if (rollbackMap.isEmpty()) {
			return;
		}

		scheduleRollbackForDeadStores(rollbackMap, storesWithDeadEntries);
	}

	private void scheduleRollbackForDeadStores(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries)
			throws StorageException {
		String reason = computeReasonForRollback(rollbackMap, storesWithDeadEntries);
		// Exclusive rollback commits; each timestamp was already reduced by one, so the dead or
		// pre-announced commit itself is rolled back too.
		RollbackRequest rollbackRequest = RollbackRequest.builder()
				.withRollbackCommits(CollectionUtils
						.map(rollbackMap.entrySet(), e -> new CommitDescriptor(e.getKey(), e.getValue())),
						RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
				.withReason(reason)
				.build();
		synchronized (schedulingHelper) {
			schedulingHelper.scheduleRollback(rollbackRequest, null);
		}
	}

	private static String computeReasonForRollback(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries) {
		if(!storesWithDeadEntries.isEmpty()) {
			return "Detected dead repository connectors in " + StringUtils.concat(storesWithDeadEntries, ", ");
		}
		// Reached only when no dead stores were found, so every entry came from pre-announcements
		// of a deadlocked queue.
		return "Scheduling deadlock detected. Pre-announcements: " + StringUtils.toString(rollbackMap);
	}

	/**
	 * If a scheduling deadlock is present, adds a rollback commit right before the first pre-announcement of each
	 * branch to the given map.
	 */
	private void updateRollbackCommitsFromPreAnnouncements(
			Map<String, Long> rollbackMap) throws StorageException {
		synchronized (schedulingHelper) {
			if (schedulingHelper.isSchedulingDeadlock()) {
				for (Map.Entry<String, Long> entry : schedulingHelper.getJobQueue().getFirstPreAnnouncementsByBranch()
						.entrySet()) {
					// Rolls back to one millisecond before the first pre-announcement, merged with
					// any earlier dead-connector entry by taking the minimum. A pre-announcement
					// at 500 yields 499 unless 300 is already recorded.
					rollbackMap.merge(entry.getKey(), entry.getValue() - 1, Math::min);
				}
			}
		}
	}

	private void reloadTriggersIfNeeded() {
		if (!needsTriggerReload) {
			return;
		}
		schedulingHelper.getTriggerCache().reload();

		try {
			schedulingHelper.getJobQueue().removeJobsWithoutTrigger();
			// The flag is cleared only after removal succeeds; on a compilation failure the reload
			// is retried on the next access.
			needsTriggerReload = false;
		} catch (TriggerCompilationException e) {
			LOGGER.error("Had to skip removing jobs with missing triggers, will retry: " + e.getMessage(), e);
		}

		// make sure any jobs for newly created triggers will be picked up
		schedulingHelper.getJobQueue().recomputeLanesWithJobs();

		synchronized (periodicJobSupport) {
			try {
				// Lock order is schedulingHelper, then periodicJobSupport, matching
				// runWithPeriodicJobSupport.
				periodicJobSupport.schedulePeriodicJobs(0, false);
			} catch (StorageException e) {
				LOGGER.error("Had to skip periodic job scheduling due to storage issues!", e);
			}
		}
	}

	/**
	 * @return true if at least one thread holds a lock for this project.
	 */
	public boolean isPartiallyLocked() {
		return lockCount.get() > 0;
	}

	/**
	 * Marks the triggers of this project to be reloaded before the next access through
	 * {@link #runWithSchedulingHelper(Consumer)}.
	 */
	public void markForTriggerReload() {
		// Not synchronized; the next runWithSchedulingHelper call under the mutex picks it up.
		needsTriggerReload = true;
	}

	/**
	 * @return the containing project's {@link InternalProjectId}
	 */
	public InternalProjectId getInternalProjectId() {
		return schedulingHelper.getInternalProjectId();
	}

	/**
	 * @return the containing project's {@link PublicProjectId}
	 */
	public PublicProjectId loadPublicProjectId() {
		return schedulingHelper.loadPublicProjectId();
	}

	/**
	 * @return the amount of jobs currently assigned to workers of this project.
	 */
	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	/**
	 * @return a descriptive list of the jobs currently assigned to workers of this project.
	 */
	public List<JobDescriptor> getAssignedJobs() {
		// Reads the assigned jobs without the mutex.
		return schedulingHelper.getAssignedJobs().getAllJobs().stream().map(ScheduledJob::getJob).toList();
	}

	/**
	 * @return the amount of jobs currently in the job queue of this project.
	 */
	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	public Set<EWorkerLane> getLanesWithJobs() {
		return schedulingHelper.getJobQueue().getLanesWithJobs();
	}

	/**
	 * @return {@code true} if the job queue of this project has jobs for the given lane. This is a cheap check; see
	 * also {@link #mayHaveSchedulableJobFor}.
	 */
	public boolean mayHaveJobsForLane(EWorkerLane lane) {
		return getLanesWithJobs().contains(lane);
	}

	/**
	 * @return whether there may be a {@link ScheduledJob} for this project that could be scheduled successfully
	 */
	public boolean mayHaveSchedulableJobFor(EWorkerLane lane) {
		if (!mayHaveJobsForLane(lane)) {
			return false;
		}
		EmptySearchResult lastEmptySearch = lastEmptySearchPerLane.get(lane);
		// A cached empty search is ignored as soon as the lane's queue stamp, the global
		// assigned-jobs stamp or the cache duration has changed.
		return lastEmptySearch == null || !stillApplies(lastEmptySearch, lane);
	}

	/**
	 * Records that the job search for the given lane was unsuccessful. As long as neither the job queue nor the
	 * assigned jobs have changed and {@link #EMPTY_SEARCH_CACHE_DURATION} has not elapsed,
	 * {@link #mayHaveSchedulableJobFor(EWorkerLane)} returns {@code false} for this lane.
	 */
	public void recordNothingSchedulableFor(EWorkerLane lane, long assignedJobsStampBeforeSearch) {
		// The assigned-jobs stamp is taken by the caller before searching, so any assignment
		// change during the search makes this entry stale at once.
		lastEmptySearchPerLane.put(lane,
				new EmptySearchResult(schedulingHelper.getJobQueue().getModificationStamp(lane),
						assignedJobsStampBeforeSearch, DateTimeUtils.millisNow()));
	}

	private boolean stillApplies(EmptySearchResult lastEmptySearch, EWorkerLane lane) {
		return lastEmptySearch.jobQueueStamp() == schedulingHelper.getJobQueue().getModificationStamp(lane)
				&& lastEmptySearch.assignedJobsStamp() == globalSchedulingData.getAssignedJobsModificationStamp()
				&& !DurationUtils.hasElapsed(EMPTY_SEARCH_CACHE_DURATION, lastEmptySearch.searchedAtMillis());
	}

	private record EmptySearchResult(long jobQueueStamp, long assignedJobsStamp, long searchedAtMillis) {}

	/**
	 * @return the amount of jobs in the job queue whose earliest schedule time lies in the future. Note: does not
	 * lock the mutex for scheduling operations and is thus non-blocking.
	 */
	public int getDelayedJobQueueSize() {
		long now = System.currentTimeMillis();
		// Reads the queue without the mutex, so the count is a snapshot that may be slightly off
		// under concurrent change.
		return (int) schedulingHelper.getJobQueue().getAllJobs().stream()
				.filter(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now).count();
	}

	/**
	 * @return true if jobs for non-periodic triggers are scheduled for this project
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				// Throws if a queued job's trigger cannot be compiled, so the first such job
				// aborts the whole check.
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * @return the list of all scheduled non periodic jobs
	 */
	public List<ScheduledJob> getScheduledNonperiodicJobs() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			List<ScheduledJob> scheduledNonperiodicJobs = new ArrayList<>();
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					scheduledNonperiodicJobs.add(job);
				}
			}
			return scheduledNonperiodicJobs;
		}
	}

	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getInternalProjectId();
	}

	public TriggerCache getTriggerCache() {
		return schedulingHelper.getTriggerCache();
	}

	/**
	 * @return whether the indexes for this project are known to be invalid
	 */
	public boolean isInvalid() {
		return periodicJobSupport.isInvalid();
	}

	/**
	 * Marks the corresponding indexes as being invalid.
	 */
	public void markInvalid() {
		periodicJobSupport.markInvalid();
	}

	/**
	 * Re-schedules the job of the given trigger for the given commit immediately.
	 */
	public void rescheduleJobNow(TriggerId<?> triggerId, CommitDescriptor schedulingCommit) {
		synchronized (schedulingHelper) {
			// Only the first job matching the trigger is rescheduled; nothing happens if there is
			// none.
			schedulingHelper.getJobQueue().getJobsForCommit(schedulingCommit).stream()
					.filter(job -> Objects.equals(triggerId, job.getTriggerId())).findAny()
					.ifPresent(scheduledJob -> {
						// Rescheduling happens only if this call actually removed the job, so a
						// job taken concurrently is not queued twice.
						if (schedulingHelper.getJobQueue().removeJob(scheduledJob)) {
							// The zeros reset the schedule delay so the copy is eligible
							// immediately.
							ScheduledJob jobToReschedule = ScheduledJob.copyWithRescheduleUpdate(scheduledJob, 0,
									0);
							schedulingHelper.rescheduleJob(jobToReschedule);
						}
					});
		}
	}
}
