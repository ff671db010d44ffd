package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The jobs of a project that are assigned to worker threads, kept in memory and in the project's progress index (from
 * which they are put back into the queue when the scheduling data is created again).
 */
public class AssignedJobs {

	/** The jobs by id. */
	private final Map<Long, ScheduledJob> jobs = new ConcurrentHashMap<>();

	/** The stored jobs. */
	private final AnalysisProgressIndexBase.StoredJobSet storedJobs;

	/** Called after every change. */
	private final Runnable changeListener;

	/** Whether the project is being deleted. */
	private volatile boolean deletingProject = false;

	/** Constructor; reads the stored jobs. */
	public AssignedJobs(AnalysisProgressIndexBase progressIndex, Runnable changeListener) throws StorageException {
		// Jobs stored before are read back, so assignments outlive a re-creation of the scheduling
		// data.
		this.changeListener = changeListener;
		storedJobs = progressIndex.createAssignedJobsSet();
		for (ScheduledJob job : storedJobs.getAll()) {
			jobs.put(job.getId(), job);
		}
	}

	/** Adds the job. */
	public void addJob(ScheduledJob job) throws StorageException {
		// Storage is written first: if it throws, memory is left unchanged and the listener is not
		// called.
		storedJobs.add(job);
		jobs.put(job.getId(), job);
		changeListener.run();
	}

	/** Removes the job. */
	public void removeJob(ScheduledJob job) throws StorageException {
		// If removal from storage throws, the job stays in memory and remains counted as assigned.
		storedJobs.remove(job);
		jobs.remove(job.getId());
		changeListener.run();
	}

	/** Returns all jobs. */
	public List<ScheduledJob> getAllJobs() {
		// A copy, so callers may add or remove jobs while iterating over it.
		return new ArrayList<>(jobs.values());
	}

	/** Returns the number of jobs. */
	public int size() {
		return jobs.size();
	}

	/** Returns whether there are no jobs. */
	public boolean isEmpty() {
		return jobs.isEmpty();
	}

	/** Returns whether a job of the trigger is assigned. */
	public boolean existsJobForTrigger(TriggerId<?> triggerId) {
		return jobs.values().stream().anyMatch(job -> job.getTriggerId().equals(triggerId));
	}

	/** Returns whether a job of the trigger for the commit is assigned. */
	public boolean existsJobForCommit(TriggerId<?> triggerId, CommitDescriptor commit) {
		// The commit must not be null; jobs without a scheduling commit never match.
		return jobs.values().stream().anyMatch(
				job -> job.getTriggerId().equals(triggerId) && commit.equals(job.getSchedulingCommitDescriptor()));
	}

	/** Returns whether no job reads the delta. */
	public boolean isUnusedDelta(long deltaId) {
		return jobs.values().stream().noneMatch(job -> job.usesDelta(deltaId));
	}

	/** Returns whether no job may access the virtual store. */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		return jobs.values().stream().noneMatch(job -> job.usesVirtualStore(virtualStoreId));
	}

	/** Returns the scheduling commits of the jobs that have one. */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		return jobs.values().stream().map(ScheduledJob::getSchedulingCommitDescriptor).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/** Returns whether the project is being deleted, during which only privileged jobs are handed out. */
	public boolean isDeletingProject() {
		return deletingProject;
	}

	/** Records whether the project is being deleted. */
	public void setDeletingProject(boolean deletingProject) {
		// Volatile, because the flag is set and read by different threads without a lock.
		this.deletingProject = deletingProject;
	}
}
