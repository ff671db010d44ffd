package com.melnevo.service.testimpact;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Minimizes the test list of a test minimization job (the job id is the job's parameter) with
 * {@link TestMinimizationService#minimizeTestSuite}: from the methods below the job's covering path that each listed
 * test executed (testwise coverage at the job's end commit) and the tests' durations, it ranks the tests that add
 * coverage ({@link #select}) and replaces the job's list by them.
 */
public class TestMinimizationTrigger extends PrivilegedTrigger {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<IPostTriggerAction> execute(ScheduledJob job, IndexLayer indexLayer) throws Exception {
		String jobId = job.getJob().getParameter();
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(job.getJob().getInternalProjectId());
		TestMinimizationJobsIndex jobsIndex = storage.openProjectIndex(TestMinimizationJobsIndex.class, null);
		TestMinimizationRequestOptions options = storage.openProjectIndex(TestMinimizationJobOptionsIndex.class, null)
				.getJobOptionsFor(jobId);
		TestMinimizationJobRun run = jobsIndex.getJobWithId(jobId);
		// A job or options that were deleted leave nothing to do; the job status is not touched.
		if (run == null || options == null) {
			LOGGER.warn("Test minimization job {} is gone.", jobId);
			return List.of();
		}
		// RUNNING is stored before the work starts, so readers of the job see it in progress.
		jobsIndex.setJob(jobId, run.withJobStatus(AsyncServiceJobRun.EJobStatus.RUNNING));
		try {
			PrioritizedTestListIndex testListIndex = storage.openProjectIndex(PrioritizedTestListIndex.class, null);
			// The job's stored list becomes the input; the linked set keeps its order and drops
			// duplicate tests.
			options.setTests(testListIndex.getTestList(jobId).stream().map(SelectedTest::toPartitionAndPath)
					.collect(Collectors.toCollection(LinkedHashSet::new)));
			List<SelectedTest> selected = new ArrayList<>();
			// A plain callback keeps the progress only in memory, since the base class stores
			// nothing.
			for (PrioritizableTestCluster cluster : TestMinimizationService.minimizeTestSuite(options,
					new JobProgressCallback(), job.getJob().getInternalProjectId(), null,
					indexLayer.openGlobalStorageSystem(), storage, indexLayer).getTestCluster()) {
				for (PrioritizableTest test : cluster.getTests()) {
					selected.add(SelectedTest.withAdditionallyCoveredMethods(SelectedTest.withoutRanking(
							test.getUniformPath(), test.getPartition(), test.getDurationInMs(0)),
							test.additionallyCoveredMethods()));
				}
			}
			// The job's list is replaced by the ranked tests, and the count, duration and hash
			// stored with the job come from the new list.
			PrioritizedTestListIndex.TestListDeltaSummary delta = testListIndex.setTestList(jobId, selected);
			jobsIndex.setJob(jobId, run.withJobStatus(AsyncServiceJobRun.EJobStatus.DONE)
					.withTestCount(delta.totalTests()).withTestDuration(delta.totalDurationMs())
					.withTestListHash(delta.testListHash()));
		} catch (StorageException | RuntimeException e) {
			// The job is marked FAILED before rethrowing, so these failures do not leave it
			// RUNNING.
			jobsIndex.setJob(jobId, run.withJobStatus(AsyncServiceJobRun.EJobStatus.FAILED));
			throw e;
		}
		return List.of();
	}

	/**
	 * Ranks the tests by the methods each executes (same order as the tests) and their durations: each next test is
	 * the one that executes the most methods not executed by the tests ranked before it per millisecond of its
	 * duration (a test of no duration counts one millisecond; ties go to more new methods, then to the earlier
	 * listed test). Tests that execute no further method are left out, as are, with a time budget (positive), tests
	 * that no longer fit into what the tests ranked before them leave of it.
	 */
	static List<SelectedTest> select(List<SelectedTest> tests, List<Set<MethodId>> coverage, long timeBudgetMs) {
		List<SelectedTest> selected = new ArrayList<>();
		Set<Integer> remaining = new HashSet<>();
		for (int i = 0; i < tests.size(); i++) {
			remaining.add(i);
		}
		Set<MethodId> covered = new HashSet<>();
		// A budget of zero or less means no limit.
		long leftMs = timeBudgetMs > 0 ? timeBudgetMs : Long.MAX_VALUE;
		while (true) {
			int best = -1;
			long bestNew = 0;
			for (int i = 0; i < tests.size(); i++) {
				// A test longer than the remaining budget is skipped. It cannot fit later either,
				// because leftMs only shrinks.
				if (!remaining.contains(i) || tests.get(i).durationInMs() > leftMs) {
					continue;
				}
				// Only methods that no already-ranked test executes count.
				long newMethods = coverage.get(i).stream().filter(method -> !covered.contains(method)).count();
				// A test that adds no method is never taken. Replacement needs a strictly better
				// test, so ties go to the earlier index.
				if (newMethods > 0 && (best < 0 || isBetter(newMethods, tests.get(i), bestNew, tests.get(best)))) {
					best = i;
					bestNew = newMethods;
				}
			}
			// The loop ends once no remaining test both fits and adds a method; it ends at the
			// latest after every test is taken.
			if (best < 0) {
				return selected;
			}
			remaining.remove(best);
			covered.addAll(coverage.get(best));
			leftMs -= tests.get(best).durationInMs();
			// The count cannot exceed the size of a set, so the cast to int cannot overflow.
			selected.add(SelectedTest.withAdditionallyCoveredMethods(tests.get(best), (int) bestNew));
		}
	}

	/** Returns whether a test with its number of new methods beats the best test so far. */
	private static boolean isBetter(long newMethods, SelectedTest test, long bestNew, SelectedTest best) {
		// A duration of 0 counts as 1 ms, to avoid dividing by zero. Example: 10 new methods in
		// 200 ms give 0.05, and 3 in 20 ms give 0.15, so the second test wins.
		double gain = newMethods / (double) Math.max(1, test.durationInMs());
		double bestGain = bestNew / (double) Math.max(1, best.durationInMs());
		// && binds tighter than ||, so the count of new methods decides only on equal gain.
		return gain > bestGain || gain == bestGain && newMethods > bestNew;
	}

	@Override
	public Set<String> getWriteStores() {
		// These are the two stores that execute writes: the job records and the test lists.
		return Set.of(TestMinimizationJobsIndex.NAME, PrioritizedTestListIndex.NAME);
	}
}
