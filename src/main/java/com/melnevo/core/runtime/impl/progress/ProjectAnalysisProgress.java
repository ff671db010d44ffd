package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * The progress of the analysis of a project: its analysis state, the stores written at each commit (from which
 * conflicts of new jobs are found) and the rollbacks that ran.
 */
public class ProjectAnalysisProgress {

	/** The project's performance index. */
	private final PerformanceIndexBase performanceIndex;

	/** The project's progress index. */
	private final AnalysisProgressIndexBase progressIndex;

	/** Constructor. */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex, AnalysisProgressIndexBase progressIndex,
			InternalProjectId projectId, IndexLayer indexLayer) {
		this.performanceIndex = performanceIndex;
		this.progressIndex = progressIndex;
	}

	/** Returns the project's performance index. */
	public PerformanceIndexBase getPerformanceIndex() {
		return performanceIndex;
	}

	/** Records that the job was scheduled: the analysis of its commit has started (for the performance index). */
	public void updateProgress(JobDescriptor job, ITrigger trigger) throws StorageException {
		CommitDescriptor commit = job.getSchedulingCommit();
		// Jobs of periodic triggers do not count. The IfAbsent call keeps the first scheduling
		// time when several jobs of the commit are scheduled.
		if (commit != null && !trigger.isPeriodic()) {
			performanceIndex.recordScheduledIfAbsent(commit, DateTimeUtils.millisNow());
		}
	}

	/** Returns the analysis state of the project. */
	public EAnalysisState getAnalysisState() throws StorageException {
		return progressIndex.getAnalysisState();
	}

	/** Sets the analysis state of the project. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		progressIndex.setAnalysisState(state);
	}

	/** Records that the job, which runs at the commit (if it has one), writes the stores. */
	public void updateWrittenStores(@Nullable CommitDescriptor commit, Collection<String> writeStores,
			ScheduledJob job) throws StorageException {
		// Writes without a commit are not recorded, so they can never cause a conflict.
		if (commit == null) {
			return;
		}
		for (String store : writeStores) {
			// Only the newest timestamp per store and branch is kept. An older write leaves the
			// record unchanged.
			progressIndex.recordStoreWrite(store, commit.getBranchName(), commit.getTimestamp());
		}
	}

	/**
	 * Returns the conflict a job writing the stores at the commit would cause, if any: one of the stores was already
	 * written at a later commit of the commit's branch or, unless the job is privileged, on a branch forked from it at
	 * or after the commit (forks inherit the analysis data, not the data of privileged triggers). The conflict carries
	 * the given rollback id, or a new one if none is given.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor commit, Collection<String> writeStores,
			boolean privileged, @Nullable String rollbackId, CommitChildrenIndex commitChildrenIndex)
			throws StorageException {
		Map<String, Long> forkedBranches = Map.of();
		// Privileged jobs skip the fork search. Forks do not inherit their data, so writes on
		// forks cannot conflict with them.
		if (!privileged) {
			forkedBranches = commitChildrenIndex.getForkedBranches(commit);
		}
		// When the caller passes the id on, all conflicts of a rollback share it; otherwise a
		// fresh random id starts a new rollback.
		String id = rollbackId == null ? UUID.randomUUID().toString() : rollbackId;
		for (String store : writeStores) {
			for (Map.Entry<String, Long> write : progressIndex.getNewestStoreWrites(store).entrySet()) {
				String branch = write.getKey();
				long timestamp = write.getValue();
				// Strictly later: a write at the same timestamp on the same branch is no conflict.
				boolean laterOnSameBranch = branch.equals(commit.getBranchName()) && timestamp > commit.getTimestamp();
				// Inclusive, as the fork's first commit already carries the inherited data.
				// Example: a fork of feature at 150; a feature write at 150 conflicts, while one
				// at 140 does not.
				boolean onForkedBranch = forkedBranches.containsKey(branch) && timestamp >= forkedBranches.get(branch);
				// Returns at the first conflicting store, so the details name only that store and
				// the other stores are not checked.
				if (laterOnSameBranch || onForkedBranch) {
					CommitDescriptor conflictCommit = new CommitDescriptor(branch, timestamp);
					return Optional.of(new ConflictInfo(conflictCommit,
							"store " + store + " was already written at " + conflictCommit, id));
				}
			}
		}
		return Optional.empty();
	}

	/** Records that the rollback ran: counts it and rolls back the recorded store writes. */
	public void applyRollback(RollbackRequest rollback) throws StorageException {
		// Counts before rolling back the writes, so the count rises even if that step then fails
		// with a StorageException.
		progressIndex.incrementRollbackCount(rollback.id());
		progressIndex.rollBackStoreWrites(rollback);
	}

	/** Returns how often the rollback of the id has run. */
	public long getRollbackCount(String rollbackId) throws StorageException {
		return progressIndex.getRollbackCount(rollbackId);
	}

	/** A conflict of a job with writes at later commits, which needs a rollback. */
	public static final class ConflictInfo {

		/** The commit of the conflicting write. */
		private final CommitDescriptor conflictCommit;

		/** The conflict in words. */
		private final String conflictDetails;

		/** The id of the rollback that resolves the conflict. */
		private final String rollbackId;

		/** Constructor. */
		public ConflictInfo(CommitDescriptor conflictCommit, String conflictDetails, String rollbackId) {
			this.conflictCommit = conflictCommit;
			this.conflictDetails = conflictDetails;
			this.rollbackId = rollbackId;
		}

		/** Returns the commit of the conflicting write. */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}

		/** Returns the conflict in words. */
		public String getConflictDetails() {
			return conflictDetails;
		}

		/** Returns the id of the rollback that resolves the conflict. */
		public String getRollbackId() {
			return rollbackId;
		}
	}
}
