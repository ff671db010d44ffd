package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.tests.TestQueryUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;

/**
 * Base of the routes of a kind of test suggestion job: set up (with its options; a change-independent job lists the
 * tests with testwise coverage at its end commit), start (scheduling the {@link TestSuggestionTrigger}), read and
 * delete jobs. An unknown job id is answered with 404.
 *
 * @param <O> the options of the jobs
 * @param <S> the result summary of the jobs
 */
public abstract class AsyncTestSuggestionServiceBase<O extends ITestSuggestionJobOptions, S extends ITestSuggestionJobResultSummary>
		extends ApiBase {

	/**
	 * Stores a new job of the user with the options (failing with 412 unless the end commit is processed) and starts
	 * it if asked; returns its id. The request is not read: the job belongs to the signed-in user.
	 */
	public String setupJob(O jobOptions, boolean startImmediately, HttpServletRequest servletRequest)
			throws StorageException {
		// Checked before anything is stored, so an unprocessed end commit leaves no job behind.
		ensureCommitIsProcessed(true, jobOptions.getEndCommit());
		TestSuggestionJobRun<S> job = new TestSuggestionJobRun<>(getUser().getUsername(),
				DateTimeUtils.getClock().millis());
		// The options are stored before the run, so a run that becomes visible already has its
		// options and the progress callback does not take it for deleted.
		openJobOptionsIndex().setJobOptions(job.getId(), jobOptions);
		openJobsIndex().setJob(job.getId(), job);
		if (jobOptions instanceof ChangeIndependentSuggestionJobOptions) {
			// The test list is stored before the job can be started, so the trigger finds it.
			openTestListIndex().appendTests(job.getId(), listTestsWithCoverage(jobOptions.getEndCommit()));
		}
		if (startImmediately) {
			// Started only after the options, the run and any test list are stored.
			startJob(job.getId());
		}
		return job.getId();
	}

	/** Returns the tests with testwise coverage at the commit, one per partition, with their durations. */
	private List<SelectedTest> listTestsWithCoverage(UnresolvedCommitDescriptor endCommit) throws StorageException {
		List<SelectedTest> tests = new ArrayList<>();
		for (TestHistoryEntry entry : TestQueryUtils.getTestHistoryEntries(null, true, true, resolve(endCommit),
				serviceInfo)) {
			for (String partition : entry.getPartitions()) {
				// One entry per partition: a test executed in two partitions appears twice, each
				// with that partition's duration, which may be absent.
				tests.add(SelectedTest.withoutRanking(entry.getUniformPath(), partition,
						entry.getDurations().get(partition)));
			}
		}
		return tests;
	}

	/** Schedules the job to run. */
	public void startJob(String jobId) throws StorageException {
		TestSuggestionJobRun<S> job = getJobRun(jobId);
		// The run is marked scheduled with its start time before the trigger is scheduled, so
		// readers see it as scheduled before it runs. The job id is the trigger's only parameter.
		openJobsIndex().setJob(jobId, job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED)
				.withStartTimestamp(DateTimeUtils.getClock().millis()));
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.forProject(serviceInfo.getInternalId()).withPrivilegedTrigger(TestSuggestionTrigger.class)
						.withSchedulingReason("Test suggestion job started by the user '" + getUser().getUsername() + "'.")
						.withParameter(jobId).build());
	}

	/** Deletes the job, its options and its tests (a running job stops at its next progress report). */
	public void stopAndDeleteJob(String jobId) throws StorageException {
		// An unknown id answers 404 before anything is removed.
		checkJobStillPresent(jobId);
		// The run goes first; a running job then stops at its next progress report even while its
		// options are still being removed.
		openJobsIndex().removeJob(jobId);
		openJobOptionsIndex().removeJobOptions(jobId);
		openTestListIndex().clearRankingResult(jobId);
	}

	/** Returns the job. */
	public TestSuggestionJobRun<S> getJobRun(String jobId) throws StorageException {
		TestSuggestionJobRun<S> job = openJobsIndex().getJobWithId(jobId, getJobSummaryClass());
		if (job == null) {
			throw new NotFoundException(String.format("The queried job %s does not exist.", jobId));
		}
		return job;
	}

	/** Returns the options of the job. */
	public O getJobOptions(String jobId) throws StorageException {
		ITestSuggestionJobOptions options = openJobOptionsIndex().getJobOptionsFor(jobId);
		// isInstance is false for null, so missing options and options of another job kind both
		// answer 404.
		if (!getJobOptionsClass().isInstance(options)) {
			throw new NotFoundException(String.format("The queried job %s does not exist.", jobId));
		}
		return getJobOptionsClass().cast(options);
	}

	/** Fails with 404 unless the job exists. */
	protected void checkJobStillPresent(String jobId) throws StorageException {
		getJobRun(jobId);
	}

	/** Resolves the commit exactly. */
	protected CommitDescriptor resolveExact(UnresolvedCommitDescriptor commit) throws StorageException {
		return resolve(commit);
	}

	/** Opens the jobs index. */
	protected TestSuggestionJobsIndex openJobsIndex() throws StorageException {
		return openProjectIndex(TestSuggestionJobsIndex.class, null);
	}

	/** Opens the job options index. */
	protected TestSuggestionJobOptionsIndex openJobOptionsIndex() throws StorageException {
		return openProjectIndex(TestSuggestionJobOptionsIndex.class, null);
	}

	/** Opens the index of the jobs' ranked tests. */
	protected PrioritizedTestListIndex openTestListIndex() throws StorageException {
		return openProjectIndex(PrioritizedTestListIndex.class, null);
	}

	/** Returns the class of the jobs' result summary. */
	protected abstract Class<S> getJobSummaryClass();

	/** Returns the class of the jobs' options. */
	protected abstract Class<O> getJobOptionsClass();
}
