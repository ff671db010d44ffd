package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.rollback.RollbackRequest.ERollbackInclusiveness;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.SchedulerCommunicator;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Runs a rollback (the {@link RollbackRequest} is the job's parameter). It runs alone in its project: it discards what
 * the historised stores and the {@link CommitDescriptorIndex} hold of the rolled back branches after their kept
 * commits (and of the branches forked from them after these, from their forks on), returns the later commits of the
 * commit trees to the state of new ones to be analysed again, counts the rollback and rolls back the recorded store
 * writes, so that the commits after the kept ones can be analysed again without conflicts. Once it is done, the
 * trigger that requested it (if named) runs again at once, after the queued jobs of the discarded commits are
 * removed.
 */
public class RollbackTrigger extends PrivilegedTrigger {

	/** The id of this trigger. */
	public static final TriggerId<RollbackTrigger> TRIGGER_ID = TriggerId.of(RollbackTrigger.class);

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer)
			throws JsonSerializationException, StorageException {
		InternalProjectId projectId = job.getJob().getInternalProjectId();
		// The request is widened before anything is discarded, so that every step below treats
		// forked branches like the requested ones. The post action also applies the widened
		// request to the progress.
		RollbackRequest rollback = withForkedBranches(job.getJob().getParameterObject(RollbackRequest.class),
				CommitChildrenIndex.open(indexLayer, projectId));
		LOGGER.info("Rolling back project {}: {}", projectId, rollback);
		// The stores are rolled back first. The commit descriptors and commit trees are adjusted
		// after that.
		indexLayer.openNonCommitResolvingProjectStorageSystem(projectId).rollBack(rollback.keptCommits());
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
		for (CommitDescriptor keptCommit : rollback.keptCommits()) {
			commitDescriptorIndex.removeCommitsAfter(keptCommit);
		}
		// Each tree is reset for every kept commit and persisted once, after all its resets.
		for (CommitTree commitTree : CommitTreeIndex
				.listCommitTrees(indexLayer.openNonCommitResolvingProjectStorageSystem(projectId)).values()) {
			for (CommitDescriptor keptCommit : rollback.keptCommits()) {
				commitTree.resetNodesAfter(keptCommit.getBranchName(), keptCommit.getTimestamp());
			}
			commitTree.persist();
		}
		// The scheduling state changes only in this action, not during the job.
		return List.of((schedulingHelper, finishedJob) -> {
			schedulingHelper.getProgress().applyRollback(rollback);
			// If requestingTrigger() is null or names no configured trigger, nothing runs again
			// and the queued jobs of the discarded commits stay queued.
			schedulingHelper.getTriggerCache().getConfiguredTriggers().keySet().stream()
					.filter(triggerId -> triggerId.getName().equals(rollback.requestingTrigger())).findAny()
					.ifPresent(triggerId -> {
						removeJobsOfDiscardedCommits(schedulingHelper, rollback);
						SchedulerCommunicator.runTriggerSoon(schedulingHelper, triggerId,
								"Requested rollback " + rollback.id() + " is done", finishedJob);
					});
		});
	}

	/**
	 * Removes the queued jobs of the commits that the rollback discards, but for those of triggers that a rollback
	 * does not redo (that cause no conflicts or are preserved in case of rollback): the trigger that requested the
	 * rollback, run again, hands these commits to analysis anew, so that a job queued before would analyse a commit
	 * twice, or one whose upload is gone.
	 */
	private static void removeJobsOfDiscardedCommits(SchedulingHelper schedulingHelper, RollbackRequest rollback) {
		for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
			CommitDescriptor commit = job.getSchedulingCommitDescriptor();
			ITrigger trigger = schedulingHelper.getTriggerCache().getConfiguredTriggers().get(job.getTriggerId());
			// Jobs without a scheduling commit are never removed, nor are jobs whose trigger is no
			// longer configured.
			if (commit != null && rollback.rollsBack(commit.getBranchName(), commit.getTimestamp()) && trigger != null
					&& trigger.canCauseSchedulingConflicts() && !trigger.preserveInCaseOfRollback()) {
				LOGGER.info("Removing job {}, whose commit rollback {} discards", job, rollback.id());
				schedulingHelper.getJobQueue().removeJob(job);
			}
		}
	}

	/**
	 * Returns the request that also rolls back each branch forked (directly or from another fork) from a rolled back
	 * branch after its kept commit, to before its first commit after the fork: its analysis rests on the discarded one
	 * and would conflict with the analysis that is redone.
	 */
	private static RollbackRequest withForkedBranches(RollbackRequest rollback, CommitChildrenIndex commitChildren) {
		RollbackRequest.Builder builder = RollbackRequest.builder().withId(rollback.id()).withReason(rollback.reason())
				.withRollbackCommits(rollback.keptCommits(), ERollbackInclusiveness.EXCLUSIVE);
		for (CommitDescriptor kept : rollback.keptCommits()) {
			// Looking up from one past the kept timestamp leaves out branches forked at the kept
			// commit itself, whose base stays. Example: kept at 1000, lookup from 1001.
			commitChildren.getForkedBranches(new CommitDescriptor(kept.getBranchName(), kept.getTimestamp() + 1))
					.forEach((branch, firstCommit) -> builder.withRollbackCommit(
							new CommitDescriptor(branch, firstCommit), ERollbackInclusiveness.INCLUSIVE));
		}
		// The requesting trigger is carried over so that the post action can still find the
		// trigger to run again.
		return builder.build().withRequestingTrigger(rollback.requestingTrigger());
	}

	/** The rollback job never causes another rollback. */
	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}
}
