package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * The jobs of a project that wait for a worker, kept in memory and in the project's progress index. Jobs are ordered
 * by the timestamp of their scheduling commit (jobs without one first), then by id. A worker gets the first job in
 * this order that
 * <ul>
 * <li>runs in the worker's lane and is allowed by the selection mode,</li>
 * <li>may run now (its trigger compiles, its earliest schedule time has passed, its remote resource is neither rate
 * limited nor in use by a job of any project),</li>
 * <li>writes no store that an assigned job or an earlier queued job that could run writes (a privileged trigger that
 * may write all stores conflicts with all of these jobs), and</li>
 * <li>is not at a later commit of a branch than a queued job of a pre-announcing trigger.</li>
 * </ul>
 */
public class JobQueue {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The order of the jobs. */
	private static final Comparator<ScheduledJob> ORDER = Comparator
			.comparingLong((ScheduledJob job) -> job.getSchedulingCommitDescriptor() == null ? Long.MIN_VALUE
					: job.getSchedulingCommitDescriptor().getTimestamp())
			.thenComparingLong(ScheduledJob::getId);

	/** The jobs in order. */
	private final ConcurrentSkipListSet<ScheduledJob> jobs = new ConcurrentSkipListSet<>(ORDER);

	/** The lane of each job by id, as determined when it was inserted or the lanes were recomputed. */
	private final Map<Long, EWorkerLane> laneByJobId = new ConcurrentHashMap<>();

	/** Per lane, a stamp that changes whenever a job that workers of the lane run is inserted or removed. */
	private final Map<EWorkerLane, AtomicLong> modificationStamps = new EnumMap<>(EWorkerLane.class);

	/** The stored jobs. */
	private final AnalysisProgressIndexBase.StoredJobSet storedJobs;

	/** The triggers of the project. */
	private final TriggerCache triggerCache;

	/** The jobs of the project assigned to workers. */
	private final AssignedJobs assignedJobs;

	/** The rate limits of remote resources. */
	private final RateLimitingSupport rateLimitingSupport;

	/** Knows which stores privileged triggers write. */
	private final PrivilegedTriggerWriteStoreOracle writeStoreOracle;

	/** Constructor; reads the stored jobs. */
	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs, RateLimitingSupport rateLimitingSupport,
			PrivilegedTriggerWriteStoreOracle writeStoreOracle) throws StorageException {
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;
		this.rateLimitingSupport = rateLimitingSupport;
		this.writeStoreOracle = writeStoreOracle;
		for (EWorkerLane lane : EWorkerLane.values()) {
			modificationStamps.put(lane, new AtomicLong());
		}
		// Stored jobs are queued again, with their lanes determined from the current triggers.
		storedJobs = progressIndex.createJobQueueSet();
		for (ScheduledJob job : storedJobs.getAll()) {
			jobs.add(job);
			laneByJobId.put(job.getId(), determineLane(job));
		}
	}

	/** Inserts the job. */
	public void insertJob(ScheduledJob job) throws StorageException {
		// Storage is written first: if it throws, the job is not queued in memory. The lane is
		// recorded before the job becomes visible in the set.
		storedJobs.add(job);
		EWorkerLane lane = determineLane(job);
		laneByJobId.put(job.getId(), lane);
		jobs.add(job);
		recordModification(lane);
	}

	/** Removes the job; returns whether it was queued. */
	public boolean removeJob(ScheduledJob job) {
		// A job that is not queued leaves storage and the stamps untouched, so removing it twice
		// is harmless.
		if (!jobs.remove(job)) {
			return false;
		}
		try {
			storedJobs.remove(job);
		} catch (StorageException e) {
			// The failure is only logged: the job has left the memory queue but may still be
			// stored, and is then queued again when the queue is read from storage.
			LOGGER.error("Could not remove job " + job + " from the stored queue: " + e.getMessage(), e);
		}
		EWorkerLane lane = laneByJobId.remove(job.getId());
		// The default lane's stamp changes on every modification anyway, so a missing lane still
		// changes that stamp.
		recordModification(Objects.requireNonNullElse(lane, EWorkerLane.DEFAULT));
		return true;
	}

	/** Removes the jobs whose trigger no longer exists. */
	public void removeJobsWithoutTrigger() throws TriggerCompilationException {
		// The set's iterator is weakly consistent, so removing while iterating throws no
		// ConcurrentModificationException.
		for (ScheduledJob job : jobs) {
			if (!triggerCache.exists(job.getTriggerId())) {
				LOGGER.warn("Removing job {} as its trigger no longer exists", job);
				removeJob(job);
			}
		}
	}

	/** Returns the lane of the job's trigger; the default lane if the trigger cannot be compiled. */
	private EWorkerLane determineLane(ScheduledJob job) {
		try {
			return triggerCache.getTrigger(job).getLane();
		} catch (TriggerCompilationException e) {
			return EWorkerLane.DEFAULT;
		}
	}

	private void recordModification(EWorkerLane lane) {
		// Every modification also changes the default lane's stamp, whatever lane the job is in.
		modificationStamps.get(lane).incrementAndGet();
		if (lane != EWorkerLane.DEFAULT) {
			modificationStamps.get(EWorkerLane.DEFAULT).incrementAndGet();
		}
	}

	/** Returns a stamp that changes whenever a job that workers of the lane run is inserted or removed. */
	public long getModificationStamp(EWorkerLane lane) {
		return modificationStamps.get(lane).get();
	}

	/** Returns the lanes whose workers have queued jobs to run. */
	public Set<EWorkerLane> getLanesWithJobs() {
		Set<EWorkerLane> lanes = EnumSet.noneOf(EWorkerLane.class);
		for (EWorkerLane workerLane : EWorkerLane.values()) {
			if (laneByJobId.values().stream().anyMatch(workerLane::runsJobsOf)) {
				lanes.add(workerLane);
			}
		}
		return lanes;
	}

	/** Determines the lanes of all jobs again, e.g. after the triggers were reloaded. */
	public void recomputeLanesWithJobs() {
		for (ScheduledJob job : jobs) {
			EWorkerLane lane = determineLane(job);
			// put returns the previous lane. Only jobs whose lane changed alter a stamp, and then
			// only that of the new lane.
			if (laneByJobId.put(job.getId(), lane) != lane) {
				recordModification(lane);
			}
		}
	}

	/** Returns all jobs in order. */
	public List<ScheduledJob> getAllJobs() {
		return new ArrayList<>(jobs);
	}

	/** Returns the number of jobs. */
	public int size() {
		// size() on a ConcurrentSkipListSet walks the whole set; it is not a constant-time count.
		return jobs.size();
	}

	/** Returns whether there are no jobs. */
	public boolean isEmpty() {
		return jobs.isEmpty();
	}

	/** Returns the jobs for the commit; for {@code null} the jobs without scheduling commit. */
	public List<ScheduledJob> getJobsForCommit(@Nullable CommitDescriptor commit) {
		// Objects.equals lets a null commit match exactly the jobs without a scheduling commit.
		return jobs.stream().filter(job -> Objects.equals(commit, job.getSchedulingCommitDescriptor())).toList();
	}

	/** Returns whether a job for the commit is queued. */
	public boolean existsJobForCommit(CommitDescriptor commit) {
		return jobs.stream().anyMatch(job -> commit.equals(job.getSchedulingCommitDescriptor()));
	}

	/** Returns whether a job of the trigger for the commit is queued. */
	public boolean existsJobForCommit(TriggerId<?> triggerId, CommitDescriptor commit) {
		return jobs.stream().anyMatch(
				job -> job.getTriggerId().equals(triggerId) && commit.equals(job.getSchedulingCommitDescriptor()));
	}

	/** Returns whether a job of the trigger is queued. */
	public boolean existsJobForTrigger(TriggerId<?> triggerId) {
		return jobs.stream().anyMatch(job -> job.getTriggerId().equals(triggerId));
	}

	/** Returns whether a job of the trigger without scheduling commit is queued. */
	public boolean existsJobWithoutSchedulingCommit(TriggerId<?> triggerId) {
		return jobs.stream().anyMatch(
				job -> job.getTriggerId().equals(triggerId) && job.getSchedulingCommitDescriptor() == null);
	}

	/** Returns the scheduling commits of the jobs that have one. */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		return jobs.stream().map(ScheduledJob::getSchedulingCommitDescriptor).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/** Returns whether no job reads the delta. */
	public boolean isUnusedDelta(long deltaId) {
		return jobs.stream().noneMatch(job -> job.usesDelta(deltaId));
	}

	/** Returns whether no job may access the virtual store. */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		return jobs.stream().noneMatch(job -> job.usesVirtualStore(virtualStoreId));
	}

	/**
	 * Returns, per branch, the timestamp of the earliest queued job of a pre-announcing trigger. Jobs whose trigger
	 * cannot be compiled announce nothing.
	 */
	public Map<String, Long> getFirstPreAnnouncementsByBranch() {
		Map<String, Long> preAnnouncements = new HashMap<>();
		for (ScheduledJob job : jobs) {
			CommitDescriptor commit = job.getSchedulingCommitDescriptor();
			try {
				if (commit != null && triggerCache.getTrigger(job).isPreAnnouncing()) {
					// min keeps the earliest pre-announcing job per branch.
					preAnnouncements.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
				}
			} catch (TriggerCompilationException e) {
				LOGGER.debug("Trigger of job {} cannot be compiled: {}", job, e.getMessage());
			}
		}
		return preAnnouncements;
	}

	/**
	 * Takes the next job for a worker of the lane out of the queue (see the class comment) and records it as
	 * assigned.
	 */
	public Optional<ScheduledJob> extractAndAssignNextJob(EJobSelectionMode mode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs, EWorkerLane lane)
			throws TriggerCompilationException, StorageException {
		// The queue is scanned again here, so the choice reflects the queue at this moment.
		ScheduledJob job = pollBestJob(mode, overallAssignedJobs, lane);
		if (job == null) {
			return Optional.empty();
		}
		// The job leaves the queue before it is recorded as assigned.
		removeJob(job);
		assignedJobs.addJob(job);
		return Optional.of(job);
	}

	/**
	 * Returns the next job for a worker of the lane (see the class comment) without taking it out of the queue, or
	 * {@code null} if no job may run now.
	 */
	public @Nullable ScheduledJob pollBestJob(EJobSelectionMode mode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs, EWorkerLane lane)
			throws TriggerCompilationException, StorageException {
		Set<String> blockedStores = new HashSet<>();
		boolean allStoresBlocked = false;
		// An assigned job whose trigger cannot be compiled makes the whole poll fail, unlike a
		// queued one, which is only skipped.
		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			ITrigger trigger = triggerCache.getTrigger(assignedJob);
			allStoresBlocked |= writesAllStores(trigger);
			blockedStores.addAll(trigger.getWriteStores());
		}
		Map<String, Long> preAnnouncements = getFirstPreAnnouncementsByBranch();
		// Loaded lazily, because the supplier may read storage and is needed only once a candidate
		// is found.
		Set<RateLimitableResource> resourcesInUse = null;
		boolean earlierJobHeldBack = false;
		// Read once, so all jobs are compared against the same time.
		long now = DateTimeUtils.millisNow();
		for (ScheduledJob job : jobs) {
			ITrigger trigger = getTriggerOrNull(job);
			if (trigger == null || job.getEarliestScheduleTimestamp() > now || isRateLimited(job)
					|| (mode == EJobSelectionMode.PRIVILEGED_ONLY && !(trigger instanceof PrivilegedTrigger))) {
				// not ready to run: it neither runs nor holds back later jobs
				continue;
			}
			boolean writesAllStores = writesAllStores(trigger);
			// A job that writes all stores runs only when nothing is assigned and no earlier
			// runnable job was held back.
			boolean blocked = allStoresBlocked
					|| (writesAllStores && (earlierJobHeldBack || !assignedJobs.isEmpty()))
					|| trigger.getWriteStores().stream().anyMatch(blockedStores::contains)
					|| isBehindPreAnnouncement(job, preAnnouncements);
			// Jobs of other lanes still fall through to the blocking below. A job another lane
			// would run thus holds back later jobs of this lane that write its stores.
			if (!blocked && lane.runsJobsOf(trigger.getLane())) {
				if (resourcesInUse == null) {
					resourcesInUse = overallAssignedJobs.get().stream().map(JobDescriptor::getRemoteResource)
							.filter(Objects::nonNull).collect(Collectors.toSet());
				}
				// The set holds no null, so a job without a remote resource is never held back by
				// resource use.
				if (!resourcesInUse.contains(job.getJob().getRemoteResource())) {
					return job;
				}
			}
			// a job that could run but is not taken holds back later jobs writing its stores
			earlierJobHeldBack = true;
			allStoresBlocked |= writesAllStores;
			blockedStores.addAll(trigger.getWriteStores());
		}
		return null;
	}

	/** Returns the trigger of the job, or {@code null} (logged) if it cannot be compiled. */
	private @Nullable ITrigger getTriggerOrNull(ScheduledJob job) {
		try {
			return triggerCache.getTrigger(job);
		} catch (TriggerCompilationException e) {
			LOGGER.warn("Skipping job {} as its trigger cannot be compiled: {}", job, e.getMessage());
			return null;
		}
	}

	private boolean isRateLimited(ScheduledJob job) {
		RateLimitableResource resource = job.getJob().getRemoteResource();
		return resource != null && rateLimitingSupport.isRateLimited(resource);
	}

	private boolean writesAllStores(ITrigger trigger) {
		return trigger instanceof PrivilegedTrigger privilegedTrigger
				&& writeStoreOracle.writesAllStores(privilegedTrigger);
	}

	/** Returns whether the job is at a later commit of its branch than the first pre-announcement of the branch. */
	private static boolean isBehindPreAnnouncement(ScheduledJob job, Map<String, Long> preAnnouncements) {
		CommitDescriptor commit = job.getSchedulingCommitDescriptor();
		if (commit == null) {
			return false;
		}
		Long firstPreAnnouncement = preAnnouncements.get(commit.getBranchName());
		// Strictly later only: the pre-announced commit itself and earlier commits may run, and
		// other branches are not affected. Example: first pre-announcement at 100; a job at 100
		// runs, while one at 101 waits.
		return firstPreAnnouncement != null && commit.getTimestamp() > firstPreAnnouncement;
	}
}
