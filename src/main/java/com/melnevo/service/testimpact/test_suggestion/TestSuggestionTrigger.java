/*
 * Runs one stored test suggestion job. It looks the job up by the id in the descriptor parameter
 * and refuses any job that is not SCHEDULED. Otherwise it marks the job RUNNING and dispatches on
 * the options stored for it. Change-based jobs extract risks, rank the tests covering them by test
 * minimization and add additional-coverage counts, optionally add related test implementations
 * found by term search, and store a ChangeBasedTestSelection. Change-independent jobs minimize a
 * previously stored test list, replace the stored ranking with the minimized order, and then pass
 * the originally loaded list to appendTests. At the end the job is written as DONE with a result
 * summary; any failure is reported through the progress callback and rethrown.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.ImpactedTestUtils;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;
import com.melnevo.service.testimpact.TestSelectionStorageUtils;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsResult;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsSearchEngine;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.tests.TestQueryUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.IStorageIndex;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * A trigger executing type: TEST SUGGESTION jobs. In this class, the entire process of running a suggestion job is encoded, starting from loading the required
 * data from the index store to storing the result of the job.
 */
public class TestSuggestionTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Matches every string, and its single group always captures the empty string; both
	 * minimization paths pass it to TestMinimizationRequestOptions.
	 */
	private static final Pattern NO_GROUP_CAPTURE_PATTERN = Pattern.compile("().*");

	@Override
	public void execute() throws Exception {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		TestSuggestionJobsIndex jobsIndex = openJobIndex(projectId);
		String jobId = jobDescriptor.getParameter();
		TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
		// A missing job is an error rather than a no-op, so the trigger fails instead of silently
		// finishing.
		if (job == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}
		// Only SCHEDULED jobs are processed. A job found in any other state, such as RUNNING left
		// over from an earlier run, is rewritten as FAILED unless it already is FAILED, and the
		// trigger returns without doing any work.
		if (job.getStatus() != AsyncServiceJobRun.EJobStatus.SCHEDULED) {
			if (job.getStatus() != AsyncServiceJobRun.EJobStatus.FAILED) {
				jobsIndex.setJob(job.getId(), job.withJobStatus(AsyncServiceJobRun.EJobStatus.FAILED));
				LOGGER.warn(String.format("Unfinished test suggestion job %s set to FAILED.", job.getId()));
			}
			return;
		}
		// This must run before the try block so that the catch clause has a callback to report
		// failures to; it also stores the job as RUNNING.
		JobProgressCallback callback = setupProgressReporting(jobsIndex, job, projectId);

		// Try-with-resources closes the "Overall Progress" process on both normal completion and
		// exceptions.
		try (JobProgressCallback ignored = callback.processStarts("Overall Progress")) {
			UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
			// The job runs with the permissions of the user who created it, falling back to a
			// temporary user for that name.
			User user = userIndex.getUserOrTemporaryUser(job.getUsername());
			IStorageQueryContext storageQueryContext = IStorageQueryContext.create(indexLayer, projectId, user);
			ITestSuggestionJobResultSummary resultSummary = processJob(projectId, job, storageQueryContext, callback);
			// The job is re-read from the index instead of reusing the local object, because the
			// stored copy was rewritten as RUNNING and may have been updated by the progress
			// callback since. If the job has vanished meanwhile, requireNonNull throws and the
			// catch below reports the failure.
			jobsIndex.setJob(jobId, Objects.requireNonNull(jobsIndex.getJobWithId(jobId))
					.withJobStatus(AsyncServiceJobRun.EJobStatus.DONE)
					.withProgressStack(Collections.emptyList()).withResultSummary(resultSummary));
		} catch (Exception e) {
			// The failure message is stored on the job before rethrowing; since
			// shouldRescheduleOnError returns false, the trigger does not retry.
			callback.reportFailure(e.getMessage());
			throw e;
		}
	}

	private ITestSuggestionJobResultSummary processJob(InternalProjectId projectId, TestSuggestionJobRun<?> job,
			IStorageQueryContext storageQueryContext, JobProgressCallback callback)
			throws StorageException, InterruptedException {
		ITestSuggestionJobOptions jobOptions = loadJobOptions(projectId, job.getId());
		// The pattern switch has no default branch, so it only compiles while these two cases
		// cover every permitted options type. loadJobOptions never returns null, so the switch
		// cannot fail on a null selector.
		return switch (jobOptions) {
			case ChangeBasedSuggestionJobOptions options ->
					processChangeBasedSelectionJob(job, projectId, options, storageQueryContext, callback);
			case ChangeIndependentSuggestionJobOptions options ->
					processChangeIndependendSelectionJob(job, projectId, options, callback);
		};
	}

	private ChangeBasedJobResultSummary processChangeBasedSelectionJob(TestSuggestionJobRun<?> job,
			InternalProjectId projectId, ChangeBasedSuggestionJobOptions jobOptions, IStorageQueryContext context,
			JobProgressCallback callback) throws StorageException, InterruptedException {
		// Risks are later extracted with the unresolved end commit, while every index read here
		// uses this resolved commit.
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.resolve(jobOptions.getEndCommit(),
				context::getProjectStorageSystem);
		RisksDefinition risksDefinition = jobOptions.getRisksDefinition();
		// Used only in the returned summary; it does not change which tests are selected.
		boolean testwiseCoverageAvailable = hasTestwiseCoverageForPartitions(context, endCommit, risksDefinition);

		RisksExtractor risksExtractor = new RisksExtractor(indexLayer, projectId, context.getUser());
		PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> risks = risksExtractor.getRisks(
				risksDefinition, jobOptions.getEndCommit());
		Set<MethodLocation> riskLocations = Set.copyOf(risks.getFirstList());

		// Stays empty when no risk locations exist, so the selection then has no covering tests
		// and the summed duration is 0.
		List<SelectedTest> rankedWithCoverage = List.of();

		if (!riskLocations.isEmpty()) {
			Set<PartitionAndPath> testsCoveringRisks = getTestsCoveringRisks(risksDefinition, risks, endCommit,
					jobOptions.getTestQuery(), jobOptions.isOnlyWithCoverage(), context);
			// Restricting the request to exactly the tests covering risks makes the minimization a
			// ranking of those tests only.
			TestMinimizationRequestOptions testMinimizationRequestOptions = new TestMinimizationRequestOptions(
					jobOptions.getEndCommit(),
					Set.of(), false, null, Long.MAX_VALUE, NO_GROUP_CAPTURE_PATTERN,
					jobOptions.getRisksDefinition().getCoveringPath());
			testMinimizationRequestOptions.setTests(testsCoveringRisks);
			//test coverage based test ranking
			TestMinimizationResult ranked = TestMinimizationService.minimizeTestSuite(testMinimizationRequestOptions,
					callback, projectId, context.getUser(), context.getGlobalStorageSystem(),
					context.getProjectStorageSystem(), indexLayer);
			// Produces 1-based ranks and cumulative durations in minimization order; the next step
			// adds the coverage counts.
			List<SelectedTest> rankedTestExecutions = toSelectedTests(ranked);
			rankedWithCoverage = computeAdditionallyCoveredMethods(context, jobOptions, endCommit, rankedTestExecutions,
					riskLocations);
		}

		//IR based test selection
		RelatedTestsResult relatedTests;
		// When the toggle is enabled, the search is skipped and an empty result with a zero count
		// stands in its place, so the selection has no related implementations.
		if (!EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			RelatedTestsSearchEngine relatedTestsEngine = new RelatedTestsSearchEngine(context);
			// The query is built from the terms of the risky methods in their contexts at the end
			// commit, so an empty risk set yields an empty term bag.
			CounterSet<Term> queryTerms = relatedTestsEngine.extractMethodsInContextsBagOfTerms(riskLocations,
					endCommit);

			relatedTests = relatedTestsEngine.queryTestsRelatedTo(endCommit, queryTerms, jobOptions.getTestQuery(),
					jobOptions.isOnlyWithCoverage(), null, EScoringOperator.BM25, 7);

			TestLinksIndex testLinksIndex = context.openProjectIndex(TestLinksIndex.class,
					HistoryAccessOption.readCommit(endCommit));
			// we want to show related impl tests that do not cover
			Set<UniformPath> notCoveringRelatedImplementations = Set.copyOf(
					testLinksIndex.filterNotExecutedTestsOnly(
							relatedTests.matchingTestImplementations().stream().map(TestScoringDetails::getTestImplementation).toList(),
							rankedWithCoverage.stream().map(SelectedTest::uniformPath).toList()));
			// Keeps the matched implementations and query terms but replaces the count with the
			// number of related implementations that are not among the ranked covering tests; the
			// summary reports this count.
			relatedTests = new RelatedTestsResult(relatedTests.matchingTestImplementations(),
					notCoveringRelatedImplementations.size(),
					relatedTests.queryTerms());
		} else {
			relatedTests = new RelatedTestsResult(List.of(), 0, Set.of());
		}

		ChangeBasedTestSelection selection = new ChangeBasedTestSelection(rankedWithCoverage,
				relatedTests.matchingTestImplementations(), relatedTests.queryTerms());
		// Opened with a null history option, like the job, options and results indexes opened
		// below.
		ChangeBasedTestSelectionIndex changeBasedTestSelectionIndex = context.openProjectIndex(
				ChangeBasedTestSelectionIndex.class, null);
		changeBasedTestSelectionIndex.setTestSelection(job.getId(), selection);
		// Upper bound for running all covering tests, e.g. durations of 100, 250 and 50 ms sum to
		// 400 ms.
		long maxDurationToRunCoveringInMs = selection.getCoveringTestExecutions().stream()
				.mapToLong(SelectedTest::durationInMs).sum();
		return new ChangeBasedJobResultSummary(selection.getCoveringTestExecutions().size(),
				selection.getRelatedTestImplementations().size(), relatedTests.matchingTestsWithoutCovering(),
				maxDurationToRunCoveringInMs, testwiseCoverageAvailable);
	}

	/**
	 * Wraps the ranked list in a stream that may throw StorageException and reads coverage at the
	 * end commit. Each result becomes a SelectedTest carrying the sizes of its additionally
	 * covered methods and additionally covered risk methods. Collecting to a list keeps the
	 * stream's order.
	 */
	private static List<SelectedTest> computeAdditionallyCoveredMethods(IStorageQueryContext context,
			ChangeBasedSuggestionJobOptions options, CommitDescriptor endCommit,
			List<SelectedTest> rankedTestExecutions, Set<MethodLocation> riskLocations) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);
		return AdditionallyCoveredUtils.buildAdditionallyCoveredStream(historyAccessOption,
						IStreamWithException.wrap(rankedTestExecutions.stream()).withException(StorageException.class),
						options.getRisksDefinition().getCoveringPath(), context.getProjectStorageSystem(), riskLocations)
				.map(result -> SelectedTest.withCoverage(result.test(), result.additionallyCoveredMethods().size(),
						result.additionallyCoveredRiskMethods().size()))
				.collect(Collectors.toList());
	}

	/**
	 * Gets all tests that cover changed risks.
	 */
	private static Set<PartitionAndPath> getTestsCoveringRisks(RisksDefinition risksDefinition,
			PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> risks, CommitDescriptor endCommit,
			String testQuery, boolean onlyTestsWithStoredCoverage, IStorageQueryContext context)
			throws StorageException {
		// Every risk location is mapped to a MethodId through the mappings of all paths at the end
		// commit; collecting into a set merges risk locations that map to the same id.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);
		MethodIdIndex methodIdIndex = context.openProjectIndex(MethodIdIndex.class, historyAccessOption);
		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();
		Set<MethodId> risksMethods = risks.getFirstList().stream().map(allMappings::getMethodId)
				.collect(Collectors.toSet());

		// Partitions come from the risks definition; its useAllPartitions flag is passed on
		// alongside the explicit partition set.
		TiaPartitionsQueryParams partitionInfo = new TiaPartitionsQueryParams(
				Set.copyOf(risksDefinition.getPartitions()),
				risksDefinition.useAllPartitions());
		TiaTestFilterQueryParams filterOptions = new TiaTestFilterQueryParams(false, true, false);
		// Covers the range from the risks definition's baseline commit to the end commit, with
		// prioritization NONE and the covering path of the risks definition.
		TiaRequestOptions tiaRequestOptions = new TiaRequestOptions(risksDefinition.getBaselineCommit(),
				endCommit.toUnresolvedCommitDescriptor(), partitionInfo,
				ETestPrioritizationStrategy.NONE, false, filterOptions, Long.MAX_VALUE,
				risksDefinition.getCoveringPath());

		List<PartitionAndPath> coveringTests = ImpactedTestUtils.getAllTestsCovering(tiaRequestOptions, context,
				risksMethods);

		// Narrows the covering tests to those matching the job's test query and stored-coverage
		// requirement.
		return TestSuggestionTrigger.filterTestsByQuery(endCommit, testQuery,
				onlyTestsWithStoredCoverage, coveringTests, context);
	}

	private ITestSuggestionJobResultSummary processChangeIndependendSelectionJob(TestSuggestionJobRun<?> job,
			InternalProjectId projectId, ChangeIndependentSuggestionJobOptions options,
			JobProgressCallback callback) throws StorageException, InterruptedException {
		// Declares eight progress steps. This method reports two of them directly, one before
		// loading and one after appending.
		callback.setProcessMaxSteps(8);
		callback.reportProgress();
		// The list stored under this job id is the minimization input; its test set replaces
		// whatever tests the options held.
		List<SelectedTest> selectedTests = loadTestList(job.getId());
		options.setTests(
				selectedTests.stream().map(SelectedTest::toPartitionAndPath).collect(Collectors.toSet()));
		TestMinimizationResult result = runMinimizationJob(projectId, job, options, callback);
		// The minimized order overwrites the stored ranking before the loaded list is appended to
		// it.
		storeMinimizationResult(job.getId(), projectId, result, callback);
		// The returned delta totals are what the summary reports as test count and duration.
		PrioritizedTestListIndex.TestListDeltaSummary reAdded = appendTests(job.getId(), projectId, selectedTests);
		callback.reportProgress();
		return new ChangeIndependentJobResultSummary(
				result.getRetainedTestCoverage(), reAdded.totalTests(), null, reAdded.totalDurationMs());
	}

	/**
	 * Missing options become a StorageException, so callers can rely on a non-null result.
	 */
	private @NonNull ITestSuggestionJobOptions loadJobOptions(InternalProjectId projectId, String jobId)
			throws StorageException {
		TestSuggestionJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		ITestSuggestionJobOptions options = jobOptionsIndex.getJobOptionsFor(jobId);
		if (options == null) {
			throw new StorageException(String.format("No options for job with id '%s' found!", jobId));
		}
		return options;
	}

	private @NonNull JobProgressCallback setupProgressReporting(TestSuggestionJobsIndex jobsIndex,
			TestSuggestionJobRun<?> job, InternalProjectId projectId) throws StorageException {
		// Resets the progress stack together with the RUNNING state, so progress from an earlier
		// attempt is not shown.
		jobsIndex.setJob(job.getId(),
				job.withJobStatus(AsyncServiceJobRun.EJobStatus.RUNNING).withProgressStack(Collections.emptyList()));

		return createMinimizationProgressCallback(projectId, job);
	}

	private List<SelectedTest> loadTestList(String jobId) throws StorageException {
		// Uses the project id of the job descriptor rather than a parameter; the other index
		// helpers take it explicitly.
		PrioritizedTestListIndex resultsIndex = openJobResultsIndex(jobDescriptor.getInternalProjectId());
		return resultsIndex.getTestList(jobId);
	}

	private @NonNull TestMinimizationResult runMinimizationJob(InternalProjectId projectId,
			TestSuggestionJobRun<?> job, ChangeIndependentSuggestionJobOptions options, JobProgressCallback callback)
			throws StorageException, InterruptedException {
		// Opens storage directly from the index layer instead of through an IStorageQueryContext,
		// and resolves the job's user again for the minimization call.
		CommitResolvingStorageSystem projectStorage = indexLayer.openProjectStorageSystem(
				projectId);
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		User user = userIndex.getUserOrTemporaryUser(job.getUsername());
		TestMinimizationRequestOptions testMinimizationRequestOptions = new TestMinimizationRequestOptions(
				options.getEndCommit(),
				Set.of(), false, null, Long.MAX_VALUE, NO_GROUP_CAPTURE_PATTERN,
				options.getCoveringPath());
		testMinimizationRequestOptions.setTests(options.getTests());
		return TestMinimizationService.minimizeTestSuite(testMinimizationRequestOptions, callback, projectId, user,
				globalStorage, projectStorage, indexLayer);
	}

	private JobProgressCallback createMinimizationProgressCallback(InternalProjectId projectId,
			TestSuggestionJobRun<?> initialJob) throws StorageException {
		TestSuggestionJobsIndex jobIndex = openJobIndex(projectId);
		TestSuggestionJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		// The callback is bound to the job id and both job indexes.
		return new AsyncJobProgressCallback<>(initialJob.getId(), jobIndex, jobOptionsIndex);
	}

	private void storeMinimizationResult(String jobId, InternalProjectId projectId, TestMinimizationResult result,
			JobProgressCallback callback) throws StorageException, InterruptedException {
		// Reported as its own "Storing Results" process, closed even if storing fails.
		try (JobProgressCallback ignored = callback.processStarts("Storing Results")) {
			PrioritizedTestListIndex resultIndex = openJobResultsIndex(projectId);
			// Clearing first means that afterwards the ranking holds only this minimization
			// result, with nothing from earlier content.
			resultIndex.clearRankingResult(jobId);
			appendTests(jobId, projectId, toSelectedTests(result));
		}
	}

	/**
	 * Converts a test minimization result into the same serializable format used by change-based test ranking.
	 */
	private static List<SelectedTest> toSelectedTests(TestMinimizationResult result) {
		// Ranks run from 1 across all clusters in cluster order, and each entry carries the
		// cumulative suite duration up to and including itself. For example, durations 30, 20 and
		// 50 ms give ranks 1, 2, 3 and cumulative values 30, 50, 100.
		List<SelectedTest> tests = new ArrayList<>();
		int rank = 1;
		long suiteDurationInMsUntilAfter = 0;
		for (PrioritizableTestCluster cluster : result.getTestCluster()) {
			for (PrioritizableTest test : cluster.getTests()) {
				long testDurationMs = test.getDurationInMs(0);
				suiteDurationInMsUntilAfter += testDurationMs;
				tests.add(new SelectedTest(test.getUniformPath(), test.getPartition(),
						testDurationMs, rank, suiteDurationInMsUntilAfter, 0, 0));
				rank++;
			}
		}
		return tests;
	}

	/**
	 * Appends tests to the ranking result of the given change-independent job and updates the job summary.
	 */
	private PrioritizedTestListIndex.TestListDeltaSummary appendTests(String jobId, InternalProjectId projectId,
			List<SelectedTest> tests) throws StorageException {
		// The job is reloaded with its change-independent summary type because the storage utility
		// updates that summary alongside the stored list. A missing job raises a StorageException.
		TestSuggestionJobsIndex jobIndex = openJobIndex(projectId);
		TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = jobIndex.getJobWithId(jobId,
				ChangeIndependentJobResultSummary.class);
		if (job == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}
		return TestSelectionStorageUtils.appendTests(job, jobIndex, openJobResultsIndex(projectId), tests);
	}

	private static Set<PartitionAndPath> filterTestsByQuery(CommitDescriptor endCommit, String testQuery,
			boolean onlyTestsWithStoredCoverage, List<PartitionAndPath> testsToFilter, IStorageQueryContext context)
			throws StorageException {
		// With no query and no coverage requirement, nothing is filtered, so the list is only
		// converted to a set, merging duplicates.
		if (StringUtils.isEmpty(testQuery) && !onlyTestsWithStoredCoverage) {
			return Set.copyOf(testsToFilter);
		}
		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.getTestHistoryEntries(testQuery,
				onlyTestsWithStoredCoverage, true, endCommit, context);
		// We need to filter out tests that do not match the test query or coverage criteria.
		Set<PartitionAndPath> queryMatchingTests = testHistoryEntries.stream()
				.flatMap(entry -> entry.getPartitions().stream()
						.map(partition -> new PartitionAndPath(partition, entry.getUniformPath())))
				.collect(Collectors.toSet());
		return CollectionUtils.intersectionSet(testsToFilter, queryMatchingTests);
	}

	/**
	 * Reads the partitions present in the coverage-to-methods index at the end commit.
	 */
	private static boolean hasTestwiseCoverageForPartitions(IStorageQueryContext context, CommitDescriptor endCommit,
			RisksDefinition risksDefinition) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = context.openProjectIndex(
				CoverageUnitToMethodsMapIndex.class, HistoryAccessOption.readCommit(endCommit));
		List<String> availablePartitions = coverageIndex.getPartitions();

		// When all partitions are requested, any stored partition suffices. Otherwise at least one
		// must overlap: available [unit, ui] with requested [ui] gives true, while requested
		// [perf] gives false.
		if (risksDefinition.useAllPartitions()) {
			return !availablePartitions.isEmpty();
		} else {
			return !Collections.disjoint(availablePartitions, risksDefinition.getPartitions());
		}
	}

	/**
	 * Each call opens the index anew from the project storage system with a null history option;
	 * the two helpers below follow the same pattern.
	 */
	private TestSuggestionJobsIndex openJobIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId).openProjectIndex(TestSuggestionJobsIndex.class, null);
	}

	private TestSuggestionJobOptionsIndex openJobOptionsIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestSuggestionJobOptionsIndex.class, null);
	}

	private PrioritizedTestListIndex openJobResultsIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(PrioritizedTestListIndex.class, null);
	}

	@Override
	public boolean shouldRescheduleOnError() {
		// A retry would find the job no longer SCHEDULED, and execute would then only mark it
		// FAILED.
		return false;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	@Override
	public Set<String> getWriteStores() {
		// Store names are read from each index class's annotation, so they follow any rename of
		// the annotated name.
		return ImmutableSet.of(getIndexName(TestSuggestionJobOptionsIndex.class),
				getIndexName(TestSuggestionJobsIndex.class),
				getIndexName(PrioritizedTestListIndex.class));
	}

	private static <I extends IStorageIndex> String getIndexName(Class<I> indexClass) {
		return IStorageIndex.getIndexAnnotation(indexClass).name();
	}
}
