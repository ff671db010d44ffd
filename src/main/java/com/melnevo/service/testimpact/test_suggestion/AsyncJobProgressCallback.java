package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.testimpact.JobProgressCallback;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Stores the progress of a test suggestion job in its job run, where the routes read it. A job whose options are gone
 * was stopped and deleted: the next progress report then interrupts the run.
 *
 * @param <S> the type of the job's result summary
 */
public class AsyncJobProgressCallback<S extends ITestSuggestionJobResultSummary> extends JobProgressCallback {

	/** The id of the job. */
	private final String jobId;

	/** The jobs. */
	private final TestSuggestionJobsIndex jobsIndex;

	/** The options of the jobs. */
	private final TestSuggestionJobOptionsIndex jobOptionsIndex;

	/** Constructor. */
	public AsyncJobProgressCallback(String jobId, TestSuggestionJobsIndex jobsIndex,
			TestSuggestionJobOptionsIndex jobOptionsIndex) {
		this.jobId = jobId;
		this.jobsIndex = jobsIndex;
		this.jobOptionsIndex = jobOptionsIndex;
	}

	@Override
	protected void progressChanged(List<String> progressStack) throws StorageException, InterruptedException {
		TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
		// A missing run or missing options both count as deleted; the deletion removes them in
		// separate steps, so a run may briefly exist without its options.
		if (job == null || jobOptionsIndex.getJobOptionsFor(jobId) == null) {
			throw new InterruptedException("The test suggestion job " + jobId + " was deleted.");
		}
		// Each report overwrites the stored progress stack; the job's status is kept.
		jobsIndex.setJob(jobId, job.withProgressStack(progressStack));
	}

	/** Marks the job (if it still exists) failed; its progress stack ends with the message. */
	@Override
	public void reportFailure(String message) throws StorageException {
		TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
		// A job deleted in the meantime is not written back just to record the failure.
		if (job != null) {
			// The stack is copied so the failure line does not change the callback's own progress
			// stack.
			List<String> stack = new ArrayList<>(getProgressStack());
			stack.add("Failed: " + message);
			jobsIndex.setJob(jobId, job.withJobStatus(AsyncServiceJobRun.EJobStatus.FAILED).withProgressStack(stack));
		}
	}
}
