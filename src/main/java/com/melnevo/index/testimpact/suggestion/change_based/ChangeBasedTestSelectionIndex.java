package com.melnevo.index.testimpact.suggestion.change_based;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The results of the change-based test suggestion jobs of a project, by job id. */
@Index(name = "change-based-test-selection", valueClasses = ChangeBasedTestSelection.class)
public class ChangeBasedTestSelectionIndex implements IProjectIndex {

	/** The selections by job id. */
	private final ValueIndex<ChangeBasedTestSelection> delegate;

	/** Constructor. */
	public ChangeBasedTestSelectionIndex(IStore store) {
		// Stored with Java serialization, keyed by the job id like the job and its options.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the selection of the job. */
	public void setTestSelection(String jobId, ChangeBasedTestSelection selection) throws StorageException {
		delegate.setValue(jobId, selection);
	}
}
