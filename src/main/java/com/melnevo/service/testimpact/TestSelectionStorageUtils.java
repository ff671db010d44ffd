package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.tests.TestExecutionIndex;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.store.StorageException;

/** Adds tests to the test list of a test minimization or suggestion job and records the list's size, duration and hash in the job. */
public final class TestSelectionStorageUtils {

	private TestSelectionStorageUtils() {
	}

	/** Appends the tests that the job does not list yet. */
	public static PrioritizedTestListIndex.TestListDeltaSummary appendTests(TestMinimizationJobRun job,
			TestMinimizationJobsIndex jobsIndex, PrioritizedTestListIndex testListIndex, List<SelectedTest> tests)
			throws StorageException {
		// The job record is updated right after the append, so its count, duration and hash match
		// the stored list.
		PrioritizedTestListIndex.TestListDeltaSummary delta = testListIndex.appendTests(job.getId(), tests);
		jobsIndex.setJob(job.getId(), job.withTestCount(delta.totalTests()).withTestDuration(delta.totalDurationMs())
				.withTestListHash(delta.testListHash()));
		return delta;
	}

	/**
	 * Appends the tests that the change-independent test suggestion job does not list yet; its summary then holds
	 * the number and duration of the listed tests.
	 */
	public static PrioritizedTestListIndex.TestListDeltaSummary appendTests(
			TestSuggestionJobRun<ChangeIndependentJobResultSummary> job, TestSuggestionJobsIndex jobsIndex,
			PrioritizedTestListIndex testListIndex, List<SelectedTest> tests) throws StorageException {
		PrioritizedTestListIndex.TestListDeltaSummary delta = testListIndex.appendTests(job.getId(), tests);
		ChangeIndependentJobResultSummary summary = job.getResultSummary();
		// Without a summary yet, the coverage starts at 0 and the cluster count at null. Otherwise
		// both are kept, and the test count and duration are always replaced.
		jobsIndex.setJob(job.getId(), job.withResultSummary(new ChangeIndependentJobResultSummary(
				summary == null ? 0 : summary.retainedTestCoverage(), delta.totalTests(),
				summary == null ? null : summary.clusterCount(), delta.totalDurationMs())));
		return delta;
	}

	/**
	 * Appends the tests (partition and test execution path) with the durations of their execution units; each
	 * reported test is its own execution unit, whose duration the test execution index holds.
	 */
	public static PrioritizedTestListIndex.TestListDeltaSummary appendPartitionAndPaths(TestMinimizationJobRun job,
			TestMinimizationJobsIndex jobsIndex, PrioritizedTestListIndex testListIndex,
			TestExecutionIndex testExecutionIndex, ExecutionUnitIndex executionUnitIndex, List<PartitionAndPath> tests)
			throws StorageException {
		// Durations are aligned by index with the tests.
		List<Long> durationsMs = executionUnitIndex.getDurationsInMs(tests);
		List<SelectedTest> selectedTests = new ArrayList<>();
		for (int i = 0; i < tests.size(); i++) {
			selectedTests.add(SelectedTest.withoutRanking(tests.get(i).getUniformPath(), tests.get(i).getPartition(),
					durationsMs.get(i)));
		}
		// Delegating makes the job's totals update the same way as for directly given tests.
		return appendTests(job, jobsIndex, testListIndex, selectedTests);
	}
}
