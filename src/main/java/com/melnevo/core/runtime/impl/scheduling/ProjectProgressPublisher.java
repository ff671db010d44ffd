package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Publishes how far the analysis of a project has come. A branch's analysis is complete up to its newest commit
 * before the earliest commit of the branch that still has a queued or assigned job of its analysis (privileged jobs,
 * e.g. merge request votes, are none, rollbacks are); a branch without such jobs is live, and once no branch has any,
 * the project is live. Until then the project's analysis is initial, and history once a commit is analysed. Commits
 * whose analysis became complete are recorded in the performance index.
 */
public class ProjectProgressPublisher {

	/** Records the completed commits. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;

	/** The published states of the branches. */
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** The commits of the project. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The assigned jobs. */
	private final AssignedJobs assignedJobs;

	/** The queued jobs. */
	private final JobQueue jobQueue;

	/** The progress of the project. */
	private final ProjectAnalysisProgress progress;

	/** The triggers of the project's jobs. */
	private final TriggerCache triggerCache;

	/** Constructor. */
	public ProjectProgressPublisher(PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			BranchAnalysisStateIndex branchAnalysisStateIndex, CommitDescriptorIndex commitDescriptorIndex,
			AssignedJobs assignedJobs, JobQueue jobQueue, ProjectAnalysisProgress progress, TriggerCache triggerCache) {
		this.completedRevisionSupport = completedRevisionSupport;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.progress = progress;
		this.triggerCache = triggerCache;
	}

	/** Publishes the state of the project and of each branch that has jobs or a published state. */
	public void publish() throws StorageException {
		// Holds, for each branch, the earliest scheduling-commit timestamp of a pending analysis
		// job.
		Map<String, Long> earliestPendingTimestamps = new HashMap<>();
		// Queued and assigned jobs both count as pending, so a job that is currently running still
		// holds its branch back.
		List<ScheduledJob> pendingJobs = new ArrayList<>(jobQueue.getAllJobs());
		pendingJobs.addAll(assignedJobs.getAllJobs());
		for (ScheduledJob job : pendingJobs) {
			CommitDescriptor commit = job.getSchedulingCommitDescriptor();
			// Jobs without a scheduling commit never hold a branch back.
			if (commit != null && analysesCommit(job)) {
				earliestPendingTimestamps.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
			}
		}
		EAnalysisState projectState = progress.getAnalysisState();
		// The project becomes live as soon as no branch has a pending analysis job. The state is
		// only written when it changes.
		if (earliestPendingTimestamps.isEmpty() && projectState != EAnalysisState.LIVE_ANALYSIS) {
			projectState = EAnalysisState.LIVE_ANALYSIS;
			progress.setAnalysisState(projectState);
		}
		// Also includes branches with a published state but no pending jobs, so they are switched
		// to live. The TreeSet publishes branches in name order.
		Set<String> branches = new TreeSet<>(earliestPendingTimestamps.keySet());
		branches.addAll(branchAnalysisStateIndex.getBranchNames());
		boolean anyCommitAnalysed = false;
		for (String branch : branches) {
			Long earliestPending = earliestPendingTimestamps.get(branch);
			// The bound excludes the earliest pending commit itself. Example: a pending job at
			// 1000 makes the branch complete up to 999. Live branches use HEAD_TIMESTAMP as the
			// bound.
			long lastCompleteTimestamp = earliestPending == null ? CommitDescriptor.HEAD_TIMESTAMP : earliestPending - 1;
			// A branch with pending jobs takes on the project's state.
			EAnalysisState state = earliestPending == null ? EAnalysisState.LIVE_ANALYSIS : projectState;
			anyCommitAnalysed |= publishBranch(branch, lastCompleteTimestamp, state);
		}
		// The project moves from initial to history analysis once any branch has an analysed
		// commit. A live project stays live.
		if (anyCommitAnalysed && projectState == EAnalysisState.INITIAL_ANALYSIS) {
			progress.setAnalysisState(EAnalysisState.HISTORY_ANALYSIS);
		}
	}

	/**
	 * Returns whether the job belongs to the analysis of its commit: a privileged job other than a rollback (e.g. a
	 * merge request update or vote queued at an analysed head) does not.
	 */
	private boolean analysesCommit(ScheduledJob job) {
		try {
			return !(triggerCache.getTrigger(job) instanceof PrivilegedTrigger)
					|| RollbackTrigger.TRIGGER_ID.equals(job.getTriggerId());
		} catch (TriggerCompilationException e) {
			// A job whose trigger cannot be compiled counts as analysing its commit, so progress
			// is held back rather than reported too far.
			return true;
		}
	}

	/**
	 * Publishes the state of the branch whose analysis is complete up to the timestamp; returns whether a commit of the
	 * branch is analysed.
	 */
	private boolean publishBranch(String branch, long lastCompleteTimestamp, EAnalysisState state)
			throws StorageException {
		List<ParentedCommitDescriptor> commits = commitDescriptorIndex.getCommitsForBranch(branch).stream()
				.filter(commit -> commit.getTimestamp() <= lastCompleteTimestamp).toList();
		// The last listed commit within the bound is published as analysed. It is null if the
		// branch has no commit within the bound.
		CommitDescriptor analysedCommit = commits.isEmpty() ? null : commits.getLast().getCommit();
		AnalysisState previous = branchAnalysisStateIndex.getAnalysisState(branch);
		long previousTimestamp = Long.MIN_VALUE;
		if (previous != null && previous.getAnalysedCommit() != null) {
			previousTimestamp = previous.getAnalysedCommit().getTimestamp();
		}
		// Only commits newer than the previously published analysed commit are recorded, so each
		// commit is recorded once. Long.MIN_VALUE records every commit when nothing was published
		// before.
		long newlyCompleteAfter = previousTimestamp;
		completedRevisionSupport.recordCompletedRevisions(progress.getPerformanceIndex(),
				commits.stream().filter(commit -> commit.getTimestamp() > newlyCompleteAfter)
						.map(ParentedCommitDescriptor::getCommit).toList());
		branchAnalysisStateIndex.setAnalysisState(branch, new AnalysisState(state, analysedCommit));
		return analysedCommit != null;
	}
}
