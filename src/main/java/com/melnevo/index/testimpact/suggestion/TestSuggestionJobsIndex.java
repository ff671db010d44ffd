package com.melnevo.index.testimpact.suggestion;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The test suggestion jobs of a project, by job id. */
@Index(name = "test-suggestion-jobs", valueClasses = TestSuggestionJobRun.class)
public class TestSuggestionJobsIndex implements IProjectIndex {

	/** The jobs by id. */
	private final ValueIndex<TestSuggestionJobRun<?>> delegate;

	/** Constructor. */
	public TestSuggestionJobsIndex(IStore store) {
		// Jobs of every summary type share this index; a stored summary keeps its concrete class.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the job. */
	public void setJob(String jobId, TestSuggestionJobRun<?> job) throws StorageException {
		delegate.setValue(jobId, job);
	}

	/** Returns the job, {@code null} if there is none. */
	public TestSuggestionJobRun<?> getJobWithId(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/** Returns the job read with the summary type of its kind, {@code null} if there is none. */
	@SuppressWarnings("unchecked")
	public <S extends ITestSuggestionJobResultSummary> TestSuggestionJobRun<S> getJobWithId(String jobId,
			Class<S> summaryClass) throws StorageException {
		// summaryClass only fixes S at compile time and is not checked. A job of another kind
		// fails only when its summary is read as S.
		return (TestSuggestionJobRun<S>) delegate.getValue(jobId);
	}

	/** Removes the job. */
	public void removeJob(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}
}
