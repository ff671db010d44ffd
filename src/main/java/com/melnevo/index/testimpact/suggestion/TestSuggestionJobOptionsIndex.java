package com.melnevo.index.testimpact.suggestion;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The options of the test suggestion jobs of a project, by job id. */
@Index(name = "test-suggestion-job-options", valueClasses = ITestSuggestionJobOptions.class)
public class TestSuggestionJobOptionsIndex implements IProjectIndex {

	/** The options by job id. */
	private final ValueIndex<ITestSuggestionJobOptions> delegate;

	/** Constructor. */
	public TestSuggestionJobOptionsIndex(IStore store) {
		// Stored with Java serialization, so each value keeps its concrete options class and reads
		// back as that kind.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the options of the job. */
	public void setJobOptions(String jobId, ITestSuggestionJobOptions options) throws StorageException {
		delegate.setValue(jobId, options);
	}

	/** Returns the options of the job, {@code null} if there are none. */
	public ITestSuggestionJobOptions getJobOptionsFor(String jobId) throws StorageException {
		// The result is one of the kinds the sealed interface permits; callers tell the kind by
		// its type.
		return delegate.getValue(jobId);
	}

	/** Removes the options of the job. */
	public void removeJobOptions(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}
}
