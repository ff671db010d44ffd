package com.melnevo.core.analysis.trigger;

import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

/** An analysis step that processes the stored changes of one commit (its scheduling commit). */
public abstract class ChangeProcessorAnalysisStep extends AnalysisStepBase {

	/** Processes the changes of the scheduling commit. */
	public abstract void execute() throws StorageException, RepositoryException;

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws StorageException, RepositoryException {
		execute();
		return List.of();
	}
}
