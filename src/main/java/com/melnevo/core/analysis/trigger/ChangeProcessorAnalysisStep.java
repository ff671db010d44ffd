package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;

import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

/**
 * An analysis step that processes the stored changes of one commit (its scheduling commit). If the trigger names a
 * next step of its connector ({@value #NEXT_STEP_CLASS_PARAMETER}, qualified by
 * {@value ChangePersisterAnalysisStep#CONNECTOR_IDENTIFIER_PARAMETER}), that step is scheduled for the same commit
 * once this one has run.
 */
public abstract class ChangeProcessorAnalysisStep extends AnalysisStepBase {

	/** The trigger parameter with the class of the step that runs next on the commit. */
	public static final String NEXT_STEP_CLASS_PARAMETER = "next-step-class";

	/** Processes the changes of the scheduling commit. */
	public abstract void execute() throws StorageException, RepositoryException;

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws Exception {
		// If execute throws, no next step is scheduled.
		execute();
		String nextStepClass = getParameter(NEXT_STEP_CLASS_PARAMETER);
		if (nextStepClass == null) {
			// No next-step parameter ends the chain at this step.
			return List.of();
		}
		// The next step gets the same commit, and through ScheduleConnectorStep the rollback id of
		// this job.
		return List.of(new ChangePersisterAnalysisStep.ScheduleConnectorStep(TriggerId.ofChangeSynchronizer(
				Class.forName(nextStepClass), getParameter(ChangePersisterAnalysisStep.CONNECTOR_IDENTIFIER_PARAMETER)),
				getSchedulingCommit()));
	}
}
