package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * An analysis step that finds the new revisions of a repository (a connector) and hands them to analysis; it runs
 * periodically and is not bound to a commit.
 */
public abstract class ChangeRetrieverAnalysisStep extends AnalysisStepBase {

	/** Finds the new revisions and returns the actions that schedule their analysis. */
	protected abstract Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception;

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws Exception {
		// Only change retriever actions can come out of this step, because the abstract method's
		// return type admits no others.
		return executeChangeRetriever();
	}
}
