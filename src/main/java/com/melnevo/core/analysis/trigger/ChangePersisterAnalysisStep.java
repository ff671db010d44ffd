package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * An analysis step that stores the changes of one commit of a repository (its scheduling commit). Once it has run,
 * the connector's content updater (trigger parameters {@value #CONTENT_UPDATER_CLASS_PARAMETER} and
 * {@value #CONNECTOR_IDENTIFIER_PARAMETER}) is scheduled for the same commit.
 */
public abstract class ChangePersisterAnalysisStep extends AnalysisStepBase {

	/** The trigger parameter with the class of the connector's content updater. */
	public static final String CONTENT_UPDATER_CLASS_PARAMETER = "content-updater-class";

	/** The trigger parameter with the identifier of the connector. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER = "connector-identifier";

	/** Stores the changes of the scheduling commit and returns the actions that schedule further commits. */
	protected abstract Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception;

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws Exception {
		// Copied into an ArrayList because the content updater's action is appended and the
		// persister's collection may not accept additions.
		List<IPostTriggerAction> actions = new ArrayList<>(executeChangePersister());
		String contentUpdaterClass = getParameter(CONTENT_UPDATER_CLASS_PARAMETER);
		// Without the parameter only the persister's own actions are returned. An unknown class
		// name throws ClassNotFoundException after the changes are stored, and then no action is
		// returned.
		if (contentUpdaterClass != null) {
			actions.add(new ScheduleConnectorStep(TriggerId.ofChangeSynchronizer(Class.forName(contentUpdaterClass),
					getParameter(CONNECTOR_IDENTIFIER_PARAMETER)), getSchedulingCommit()));
		}
		return actions;
	}

	/**
	 * Schedules the next step of a connector (e.g. the content updater) for the commit that the finished job handled.
	 *
	 * @param triggerId the next step
	 * @param commit the commit
	 */
	record ScheduleConnectorStep(TriggerId<?> triggerId, CommitDescriptor commit)
			implements IPostTriggerAction.IChangePersisterPostTriggerAction {

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) {
			// The follow-up job keeps the commit and the rollback id of the finished job and names
			// that job as its reason.
			schedulingHelper.scheduleJob(new JobDescriptor(schedulingHelper.getInternalProjectId(), triggerId, commit,
					null, "Commit handled by " + finishedJob.getJob()).withRollbackId(finishedJob.getJob().getRollbackId()));
		}
	}
}
