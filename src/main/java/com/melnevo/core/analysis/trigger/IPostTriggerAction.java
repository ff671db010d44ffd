package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.SchedulerCommunicator;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;

import java.util.Map;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * An action that a trigger returns from a job and that the scheduler takes once the job has finished, while it holds
 * the scheduling lock of the job's project.
 */
@FunctionalInterface
public interface IPostTriggerAction {

	/** Takes the action for the finished job through the scheduling helper of its project. */
	void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) throws StorageException;

	/** An action that a change retriever returns. */
	interface IChangeRetrieverPostTriggerAction extends IPostTriggerAction {
		// marker only
	}

	/** An action that a change persister returns. */
	interface IChangePersisterPostTriggerAction extends IPostTriggerAction {
		// marker only
	}

	/**
	 * Requests a rollback; the finished job counts as its cause. A finished job not bound to a commit (a change
	 * retriever, which dropped the commits after the rollback points from its commit tree) runs again once the
	 * rollback is done, so that it adds them again.
	 *
	 * @param rollbackRequest the rollback to schedule
	 */
	record RequestRollback(RollbackRequest rollbackRequest)
			implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) throws StorageException {
			// The requested rollback stays unchanged when the finished job is bound to a commit;
			// only a job without a commit gets its trigger attached.
			RollbackRequest request = rollbackRequest;
			if (finishedJob.getSchedulingCommitDescriptor() == null) {
				// A job without a commit is a change retriever whose commit tree lost the commits
				// after the rollback points. Naming its trigger makes it run again after the
				// rollback, so that it adds those commits again.
				request = request.withRequestingTrigger(finishedJob.getTriggerId().getName());
			}
			// The finished job is passed as the cause of the rollback.
			schedulingHelper.scheduleRollback(request, finishedJob.getJob());
		}
	}

	/**
	 * Runs the project's external data triggers again at once, e.g. because a new code commit changes how external
	 * data maps to the code.
	 */
	final class ScheduleExternalDataTriggers implements IChangePersisterPostTriggerAction {

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) throws StorageException {
			// Every configured trigger is checked. If none of them is an external data trigger,
			// the action does nothing.
			for (Map.Entry<TriggerId<?>, ITrigger> trigger : schedulingHelper.getTriggerCache().getConfiguredTriggers()
					.entrySet()) {
				if (trigger.getValue().isExternalDataTrigger()) {
					// Each external data trigger runs with the finished job as its context, and
					// the reason names that job.
					SchedulerCommunicator.runTriggerSoon(schedulingHelper, trigger.getKey(),
							"External data triggers requested by " + finishedJob.getJob(), finishedJob);
				}
			}
		}
	}

	/** Runs the change retriever of a repository connector at once, e.g. once its commit tree is exhausted. */
	final class ScheduleChangeRetriever implements IChangePersisterPostTriggerAction {

		/** The id of the change retriever trigger of the connector. */
		private final TriggerId<?> changeRetrieverId;

		/** Constructor. */
		public ScheduleChangeRetriever(Class<?> changeRetrieverClass, String connectorId) {
			// The trigger id is derived once from class and connector, so every apply targets the
			// same change retriever.
			changeRetrieverId = TriggerId.ofChangeSynchronizer(changeRetrieverClass, connectorId);
		}

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) throws StorageException {
			SchedulerCommunicator.runTriggerSoon(schedulingHelper, changeRetrieverId,
					"Change retriever requested by " + finishedJob.getJob(), finishedJob);
		}
	}

	/**
	 * Schedules the job of a trigger (e.g. the change persister of a connector) for a commit that a commit tree handed
	 * to analysis; the analysis step that returns the action records the commit with its parents.
	 *
	 * @param triggerId the trigger to run
	 * @param commit the commit with its parents
	 */
	record ScheduleCommitJob(TriggerId<?> triggerId, ParentedCommitDescriptor commit)
			implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) {
			// The new commit job takes the finished job's rollback id, so it counts toward the
			// same rollback as the job that scheduled it.
			schedulingHelper.scheduleJob(new JobDescriptor(schedulingHelper.getInternalProjectId(), triggerId,
					commit.getCommit(), null, "Commit scheduled by " + finishedJob.getJob())
					.withRollbackId(finishedJob.getJob().getRollbackId()));
		}
	}
}
