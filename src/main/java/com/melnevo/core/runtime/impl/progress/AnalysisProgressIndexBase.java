package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Base of the index that keeps the scheduling state of a project: its queued and assigned jobs, its analysis state,
 * the newest commit at which each store was written per branch, how often each rollback ran, and whether its indexes
 * are known to be invalid.
 */
public abstract class AnalysisProgressIndexBase {

	/** Prefix of the keys of the queued jobs. */
	private static final String JOB_QUEUE_PREFIX = "queued/";

	/** Prefix of the keys of the assigned jobs. */
	private static final String ASSIGNED_JOBS_PREFIX = "assigned/";

	/** Prefix of the keys of the written stores, followed by the store name, a separator and the branch name. */
	private static final String WRITTEN_STORE_PREFIX = "written/";

	/** Separates store and branch name in the keys of the written stores; store names never contain it. */
	private static final String WRITTEN_STORE_SEPARATOR = "\u0000";

	/** Prefix of the keys of the rollback counts, followed by the rollback id. */
	private static final String ROLLBACK_COUNT_PREFIX = "rollbacks/";

	/** Key of the analysis state. */
	private static final String ANALYSIS_STATE_KEY = "analysis-state";

	/** Key of the flag that the indexes are invalid. */
	private static final String INVALID_KEY = "invalid";

	/** The jobs. */
	private final ValueIndex<ScheduledJob> jobs;

	/** The newest written timestamps and the rollback counts. */
	private final ValueIndex<Long> numbers;

	/** The analysis state. */
	private final ValueIndex<EAnalysisState> analysisState;

	/** The invalid flag. */
	private final ValueIndex<Boolean> flags;

	/** Constructor. */
	protected AnalysisProgressIndexBase(IStore store) {
		jobs = ValueIndex.forSerializable(store);
		numbers = ValueIndex.forSerializable(store);
		analysisState = ValueIndex.forSerializable(store);
		flags = ValueIndex.forSerializable(store);
	}

	/** Opens the index of the project. */
	public static AnalysisProgressIndexBase open(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openProjectIndex(projectId, ProjectAnalysisProgressIndex.class, null);
	}

	/** Returns the stored queue of jobs not yet assigned to a worker. */
	public StoredJobSet createJobQueueSet() {
		return new StoredJobSet(JOB_QUEUE_PREFIX);
	}

	/** Returns the stored set of jobs assigned to workers. */
	public StoredJobSet createAssignedJobsSet() {
		return new StoredJobSet(ASSIGNED_JOBS_PREFIX);
	}

	/**
	 * Returns the commits whose analysis is in progress: one entry per commit at which a queued or assigned job
	 * runs, jobs without commit left out.
	 */
	public Set<RevisionAnalysisProgress> getProgress() throws StorageException {
		Set<RevisionAnalysisProgress> progress = new LinkedHashSet<>();
		for (StoredJobSet jobSet : List.of(createJobQueueSet(), createAssignedJobsSet())) {
			for (ScheduledJob job : jobSet.getAll()) {
				CommitDescriptor commit = job.getSchedulingCommitDescriptor();
				if (commit != null) {
					progress.add(new RevisionAnalysisProgress(commit));
				}
			}
		}
		return progress;
	}

	/** Returns the analysis state of the project; {@link EAnalysisState#INITIAL_ANALYSIS} if none is stored. */
	public EAnalysisState getAnalysisState() throws StorageException {
		EAnalysisState state = analysisState.getValue(ANALYSIS_STATE_KEY);
		if (state == null) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		return state;
	}

	/** Stores the analysis state of the project. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		analysisState.setValue(ANALYSIS_STATE_KEY, state);
	}

	/** Records a write of the store at the timestamp on the branch, if it is newer than the ones recorded. */
	public void recordStoreWrite(String storeName, String branchName, long timestamp) throws StorageException {
		String key = WRITTEN_STORE_PREFIX + storeName + WRITTEN_STORE_SEPARATOR + branchName;
		Long newest = numbers.getValue(key);
		if (newest == null || newest < timestamp) {
			numbers.setValue(key, timestamp);
		}
	}

	/** Returns, per branch, the timestamp of the newest recorded write of the store. */
	public Map<String, Long> getNewestStoreWrites(String storeName) throws StorageException {
		String prefix = WRITTEN_STORE_PREFIX + storeName + WRITTEN_STORE_SEPARATOR;
		Map<String, Long> writes = new HashMap<>();
		numbers.getEntriesStartingWith(prefix).forEach((key, timestamp) -> writes.put(key.substring(prefix.length()),
				timestamp));
		return writes;
	}

	/**
	 * Rolls back the recorded writes: a write at a commit that the rollback discards is replaced by one at the kept
	 * commit of its branch (the newest write that can remain); a rollback of everything forgets all writes.
	 */
	public void rollBackStoreWrites(RollbackRequest rollback) throws StorageException {
		PairList<String, Long> writes = numbers.getEntriesStartingWith(WRITTEN_STORE_PREFIX);
		for (int i = 0; i < writes.size(); i++) {
			String key = writes.getFirst(i);
			String branchName = key.substring(key.indexOf(WRITTEN_STORE_SEPARATOR) + 1);
			if (!rollback.rollsBack(branchName, writes.getSecond(i))) {
				continue;
			}
			Optional<CommitDescriptor> kept = rollback.keptCommits().stream()
					.filter(commit -> commit.getBranchName().equals(branchName)).findFirst();
			if (kept.isPresent()) {
				numbers.setValue(key, kept.get().getTimestamp());
			} else {
				numbers.removeValue(key);
			}
		}
	}

	/** Counts one more run of the rollback of the id. */
	public void incrementRollbackCount(String rollbackId) throws StorageException {
		numbers.setValue(ROLLBACK_COUNT_PREFIX + rollbackId, getRollbackCount(rollbackId) + 1);
	}

	/** Returns how often the rollback of the id has run. */
	public long getRollbackCount(String rollbackId) throws StorageException {
		Long count = numbers.getValue(ROLLBACK_COUNT_PREFIX + rollbackId);
		if (count == null) {
			return 0;
		}
		return count;
	}

	/** Returns whether the indexes of the project are known to be invalid. */
	public boolean isInvalid() throws StorageException {
		return Boolean.TRUE.equals(flags.getValue(INVALID_KEY));
	}

	/** Records that the indexes of the project are invalid. */
	public void markInvalid() throws StorageException {
		flags.setValue(INVALID_KEY, true);
	}

	/** A set of jobs kept in this index, by job id. */
	public final class StoredJobSet {

		/** The prefix of the keys of the set's jobs. */
		private final String prefix;

		private StoredJobSet(String prefix) {
			this.prefix = prefix;
		}

		/** Adds the job. */
		public void add(ScheduledJob job) throws StorageException {
			jobs.setValue(key(job), job);
		}

		/** Removes the job. */
		public void remove(ScheduledJob job) throws StorageException {
			jobs.removeValue(key(job));
		}

		/** Returns all jobs, ordered by id. */
		public List<ScheduledJob> getAll() throws StorageException {
			return jobs.getEntriesStartingWith(prefix).extractSecondList();
		}

		/** Returns all jobs, ordered by id, as a stream. */
		public Stream<ScheduledJob> stream() throws StorageException {
			return getAll().stream();
		}

		private String key(ScheduledJob job) {
			return prefix + String.format("%019d", job.getId());
		}
	}
}
