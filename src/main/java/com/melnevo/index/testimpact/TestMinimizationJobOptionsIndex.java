package com.melnevo.index.testimpact;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The options of the test minimization jobs of a project, by job id. */
@Index(name = TestMinimizationJobOptionsIndex.NAME, valueClasses = TestMinimizationRequestOptions.class)
public class TestMinimizationJobOptionsIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-minimization-job-options";

	/** The options by job id. */
	private final ValueIndex<TestMinimizationRequestOptions> delegate;

	/** Constructor. */
	public TestMinimizationJobOptionsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the options of the job. */
	public void setJobOptions(String jobId, TestMinimizationRequestOptions options) throws StorageException {
		// Any options already stored for the same job id are replaced.
		delegate.setValue(jobId, options);
	}

	/** Returns the options of the job, {@code null} if there are none. */
	public TestMinimizationRequestOptions getJobOptionsFor(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/** Removes the options of the job. */
	public void removeJobOptions(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}
}
