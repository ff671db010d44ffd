package com.melnevo.index.testimpact;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/** The test minimization jobs of a project, by job id. */
@Index(name = TestMinimizationJobsIndex.NAME, valueClasses = TestMinimizationJobRun.class)
public class TestMinimizationJobsIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-minimization-jobs";

	/** The jobs by id. */
	private final ValueIndex<TestMinimizationJobRun> delegate;

	/** Constructor. */
	public TestMinimizationJobsIndex(IStore store) {
		// Values are stored with Java serialization, so field changes in TestMinimizationJobRun
		// affect reading jobs stored before.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the job. */
	public void setJob(String jobId, TestMinimizationJobRun job) throws StorageException {
		// The key is used as given and is not checked against job.getId().
		delegate.setValue(jobId, job);
	}

	/** Returns the job, {@code null} if there is none. */
	public TestMinimizationJobRun getJobWithId(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/** Returns all jobs by id. */
	public PairList<String, TestMinimizationJobRun> getAllJobs() throws StorageException {
		// The empty prefix matches every key, so all jobs of the project are read at once.
		return delegate.getEntriesStartingWith("");
	}

	/** Removes the job. */
	public void removeJob(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}
}
