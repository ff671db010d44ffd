/*
 * Manages per-user test minimization jobs behind a REST path for each project. Each job is stored
 * as a record in one project index and its request options in another, both keyed by the id that
 * setupJob returns, so setupJob must run before any other call. Tests reach a job's prioritized
 * list in four ways: explicit test paths, a test query, an impacted-test analysis, or a stored
 * named list; the code-derived data for them is read at the job's end commit. Reads stream the
 * list in rank order and count the methods each test newly covers, optionally cut off by a time
 * budget for CSV export. getRisks separately merges methods changed since a baseline with methods
 * changed by issues matching a query.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestListDescriptor;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.tests.TestQueryUtils;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.conqat.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.StorageIterator;
import org.conqat.engine.persistence.store.StorageIterators;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.sourcecode.coverage.ExecutionUnit;
import org.conqat.engine.sourcecode.coverage.TestUniformPathUtils;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ImmutablePair;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Service for managing asynchronous test minimization jobs.
 */
@Path("api/projects/{project}/minimized-tests")
public class AsyncTestMinimizationService extends TestReductionApiBase implements IAsyncTestMinimizationServiceApi {

	/**
	 * Creates a job owned by the current user and stamped with the current clock time. The options
	 * are written before the job record. The generated id returned here is the key every other
	 * endpoint takes.
	 */
	@Override
	public String setupJob(TestMinimizationRequestOptions testMinimizationRequestOptions) throws StorageException {
		TestMinimizationJobsIndex jobsIndex = openJobsIndex();
		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex();
		TestMinimizationJobRun job = new TestMinimizationJobRun(getUser().getUsername(),
				DateTimeUtils.getClock().millis(), "");
		jobOptionsIndex.setJobOptions(job.getId(), testMinimizationRequestOptions);
		jobsIndex.setJob(job.getId(), job);
		return job.getId();
	}

	/**
	 * Only the job's creator may replace its options: a missing job gives NotFoundException, and
	 * another user gives ForbiddenException before anything is written. The start timestamp is
	 * refreshed and the options are overwritten, but the stored test list is left untouched.
	 */
	@Override
	public void updateJobOptions(String jobId,
								 TestMinimizationRequestOptions testMinimizationRequestOptions) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		if (!job.getUsername().equals(getUser().getUsername())) {
			throw new ForbiddenException(
					"Insufficient permissions to update job. The job was created by another user.");
		}
		openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
		openJobOptionsIndex().setJobOptions(jobId, testMinimizationRequestOptions);
	}

	/**
	 * The stored status becomes SCHEDULED with a fresh start timestamp before the scheduler is
	 * called. The descriptor is scoped to the project's internal id and carries the job id as its
	 * single parameter for TestMinimizationTrigger.
	 */
	@Override
	public void startJob(String jobId) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		openJobsIndex().setJob(jobId,
				job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED).withStartTimestamp(DateTimeUtils.getClock().millis()));

		JobDescriptor jobDescriptor = JobDescriptor.forProject(this.serviceInfo.getInternalId())
				.withPrivilegedTrigger(TestMinimizationTrigger.class)
				.withSchedulingReason(
						"Scheduled through the AsyncTestMinimizationService by the user '" + getUser().getUsername() + "'.")
				.withParameter(job.getId())
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(this.getIndexLayer(), jobDescriptor);
	}

	/**
	 * Looks up the given test paths in the test history at the job's resolved end commit, converts
	 * the entries to selected tests and appends them. Returns only the number of tests actually
	 * added, as reported by the append.
	 */
	@Override
	public int postJobTests(String jobId, List<String> testPaths) throws StorageException {
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		@NonNull CommitDescriptor resolvedCommit = resolve(jobOptions.getEndCommit());
		TestHistoryIndex testHistoryIndex = openTestHistoryIndex(resolvedCommit);
		ExecutionUnitIndex executionUnitIndex = openExecutionUnitIndex(resolvedCommit);
		return appendTests(jobId, toSelectedTests(executionUnitIndex, testHistoryIndex.getByIds(testPaths)))
					.addedTests();
	}

	/**
	 * Re-reads the job record first, so the append helper works from the currently stored record.
	 * A job deleted in the meantime fails here with NotFoundException.
	 */
	private PrioritizedTestListIndex.TestListDeltaSummary appendTests(
			String jobId,
			List<SelectedTest> toAppend
	) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);

		return TestSelectionStorageUtils.appendTests(
				job,
				openJobsIndex(),
				openTestResultsIndex(),
				toAppend
		);
	}

	/**
	 * Works in two passes. Entries without an execution unit are converted at once. The others are
	 * expanded into one lookup per partition and resolved in a single batch afterwards, so direct
	 * tests come first in the result. For example, A (no unit, partitions p1, p2) and B (unit u,
	 * partitions p1, p3) give A/p1, A/p2, u/p1, u/p3. An entry with a unit but no partitions
	 * contributes nothing.
	 */
	private static @NonNull List<SelectedTest> toSelectedTests(
			ExecutionUnitIndex executionUnitIndex,
			List<TestHistoryEntry> entries
	) throws StorageException {
		List<SelectedTest> result = new ArrayList<>();
		List<PartitionAndPath> testExecutionUnitPaths = new ArrayList<>();
		for (TestHistoryEntry entry : entries) {
			String executionUnit = entry.getExecutionUnitUniformPath();
			if (executionUnit == null) {
				// Tests without execution units are included directly.
				result.addAll(testHistoryEntryToSelectedTest(entry));
				continue;
			}

			// The lookup key is the execution unit's uniform path, not the test's, so the selected
			// test is recorded under the unit's path.
			entry.getPartitions().forEach(partition -> testExecutionUnitPaths.add(new PartitionAndPath(
					partition,
					entry.getExecutionUnitUniformPath()))
			);
		}

		// The loop pairs each result with its request by index, so this list must stay in the same
		// order as testExecutionUnitPaths.
		List<ExecutionUnit> executionUnits = executionUnitIndex.getExecutionUnits(testExecutionUnitPaths);
		for (int i = 0; i < testExecutionUnitPaths.size(); i++) {
			PartitionAndPath partitionAndPath = testExecutionUnitPaths.get(i);
			ExecutionUnit executionUnit = executionUnits.get(i);
			// One missing unit aborts the whole call before anything is appended, so the job's
			// list stays unchanged.
			if (executionUnit == null) {
				throw new StorageException(String.format("Execution unit with id '%s' not found!", partitionAndPath));
			}

			// Seconds become whole milliseconds by truncation: 1.2345 s gives 1234 ms. A missing
			// duration counts as 0 ms.
			result.add(SelectedTest.withoutRanking(
					partitionAndPath.getUniformPath(),
					partitionAndPath.getPartition(),
					Optional.ofNullable(executionUnit.getDurationSeconds())
							.map(duration -> (long) (duration * 1000))
							.orElse(0L)
			));
		}
		return result;
	}

	/**
	 * A test with no partitions becomes one entry with a null partition and zero duration.
	 * Otherwise there is one entry per partition, with its duration taken from the entry's
	 * duration map under that partition key.
	 */
	private static @NonNull List<SelectedTest> testHistoryEntryToSelectedTest(TestHistoryEntry entry) {
		List<SelectedTest> result = new ArrayList<>();
		if (entry.getPartitions().isEmpty()) {
			result.add(SelectedTest.withoutRanking(entry.getUniformPath(), null, 0L));
		} else {
			for (String partition : entry.getPartitions()) {
				result.add(SelectedTest.withoutRanking(
						entry.getUniformPath(),
						partition,
						entry.getDurations().get(partition)
				));
			}
		}
		return result;
	}

	/**
	 * ALL is accepted only with an empty ranking set. It clears the list, resets count, duration
	 * and hash on the job, and returns the count stored before the reset. ONLY_GIVEN removes the
	 * tests with the given ranks and copies the new totals from the index's delta onto the job.
	 * Any other combination throws IllegalArgumentException.
	 */
	@Override
	public int deleteJobTests(String jobId,
							  Set<Integer> testRankings,
							  EDeleteMode deleteMode) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);

		PrioritizedTestListIndex jobRankingResultIndex = openTestResultsIndex();
		if (deleteMode == EDeleteMode.ALL) {
			if (testRankings.isEmpty()) {
				jobRankingResultIndex.clearRankingResult(jobId);
				// Captured from the job record read at the start of the call, so it reports the
				// stored count rather than recounting the list.
				int oldTestCount = job.getTestCount();
				openJobsIndex().setJob(jobId,
						job.withTestCount(0).withTestDuration(0).withTestListHash(""));
				return oldTestCount;
			} else {
				throw new IllegalArgumentException("This case is not yet supported.");
			}
		} else if (deleteMode == EDeleteMode.ONLY_GIVEN) {
			// The delta supplies the post-deletion totals and hash, so the job record is updated
			// without re-reading the list.
			PrioritizedTestListIndex.TestListDeltaSummary delta = jobRankingResultIndex.deleteTestsWithRanking(jobId, testRankings);
			openJobsIndex().setJob(jobId,
					job.withTestCount(delta.totalTests())
							.withTestListHash(delta.testListHash())
					.withTestDuration(delta.totalDurationMs()));
			return delta.removedTests();
		} else {
			throw new IllegalArgumentException("Unsupported delete mode given as argument!");
		}
	}

	/**
	 * The query runs against test history at the job's resolved end commit, and execution units
	 * are read at that same commit. Query parse and compile errors propagate as checked exceptions
	 * rather than being mapped to a request error here.
	 */
	@Override
	public int putJobTestsFromQuery(String jobId,
									String query, boolean onlyWithCoverage)
			throws StorageException, QueryCompilationException, QueryParsingException {
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		CommitDescriptor resolvedCommit = resolve(jobOptions.getEndCommit());
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);

		ExecutionUnitIndex executionUnitIndex = openProjectIndex(
				ExecutionUnitIndex.class,
				historyAccessOption
		);
		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.getTestHistoryEntries(
				query,
				onlyWithCoverage,
				true,
				resolvedCommit,
				serviceInfo
		);

		List<SelectedTest> tests = toSelectedTests(executionUnitIndex, testHistoryEntries);
		return appendTests(jobId, tests).addedTests();
	}

	/**
	 * Finds the methods changed between baseline and end commit over the whole code root, maps
	 * their locations to method ids, collects every test covering any of them and appends those
	 * tests. The change interval comes from tiaRequestOptions, while appendPartitionAndPaths reads
	 * execution data at the job's own end commit.
	 */
	@Override
	public int putJobTestsFromImpacted(String jobId,
									   TiaRequestOptions tiaRequestOptions,
									   Set<PublicProjectId> crossAnnotationProjects,
									   boolean onlyTestGaps)
			throws StorageException, InterruptedException {
		// Presence is judged by the job options entry, not by the job record.
		checkJobStillPresent(jobId);

		//Fetch change and coverage data
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions
				, serviceInfo.getInternalId(), getUser(), getIndexLayer());
		ITgaCoverageSourceParameter coverageParameters = tiaRequestOptions.getPartitionInfo().toCoverageSourceQueryParameters(
				crossAnnotationProjects
		);
		TimeIntervalBasedServiceQueryOptions timeIntervalParameters = new TimeIntervalBasedServiceQueryOptions(
				tiaDataRetrieverOptions.getEndCommit().toUnresolvedCommitDescriptor(),
				tiaDataRetrieverOptions.getBaselineCommit().toUnresolvedCommitDescriptor()
		);

		//If churn for risks wanted, just setting this is enough
		TgaRequestQueryOptions requestOptions = new TgaRequestQueryOptions(
				false, null, false,
				UniformPath.codeRoot(), null
		);

		// TEST_GAP when only test gaps are wanted, otherwise CHURN. The same flag also filters
		// getChangedMethods below.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		if (!onlyTestGaps) {
			assessmentType = ETgaAssessmentType.CHURN;
		}

		TgaPathRequest request = TgaPathRequest.createRequest(
				coverageParameters,
				timeIntervalParameters,
				requestOptions,
				assessmentType,
				serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId()
		);

		//Filter and get changed methods
		List<MethodLocation> assessedMethods = request.fetchAndAssessData()
				.getChangedMethods(onlyTestGaps).stream()
				.map(AssessedTgaData.AssessedMethodData::getLocation).toList();

		//Translate changed methods to MethodId
		HistoryAccessOption historyAccessOption = determineHistoryOption(
				tiaDataRetrieverOptions.getEndCommit().toUnresolvedCommitDescriptor()
		);
		// Method ids are read at the history option derived from the TIA end commit, matching the
		// interval the changed methods came from.
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// Locations without a known method id come back as null and are dropped. The set removes
		// duplicates before the coverage lookup.
		Set<MethodId> methodsToCover = methodIdIndex.getMethodIds(assessedMethods).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());

		//Get all tests that cover any of these methods
		List<PartitionAndPath> coveringTests = ImpactedTestUtils.getAllTestsCovering(tiaRequestOptions, serviceInfo,
				methodsToCover);

		//Save these tests in the job
		return appendPartitionAndPaths(jobId, coveringTests).addedTests();
	}

	/**
	 * Used by most mutating endpoints as an existence guard; the NotFoundException it throws
	 * becomes a 404 response under JAX-RS.
	 */
	@Override
	public TestMinimizationJobRun getTestMinimizationJobStatus(String jobId) throws StorageException {
		TestMinimizationJobRun result = openJobsIndex().getJobWithId(jobId);
		if (result == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
		return result;
	}

	/**
	 * Same guard for the options entry. Callers rely on it for the end commit and the covering
	 * path.
	 */
	@Override
	public TestMinimizationRequestOptions getJobOptions(String jobId) throws StorageException {
		TestMinimizationRequestOptions result = openJobOptionsIndex().getJobOptionsFor(jobId);
		if (result == null) {
			throw new NotFoundException(String.format("The queried job options %s do no longer exist.", jobId));
		}
		return result;
	}

	/**
	 * Loads every job of the project and keeps only those created by the current user, compared by
	 * username.
	 */
	@Override
	public List<TestMinimizationJobRun> getJobs() throws StorageException {
		return openJobsIndex().getAllJobs().extractSecondList().stream()
				.filter(job -> job.getUsername().equals(getUser().getUsername())).collect(Collectors.toList());
	}

	/**
	 * Requires the TEST_SELECTION_RANKING project permission. The record, the options and the
	 * ranked test list are removed by three separate writes. Once the options are gone,
	 * checkJobStillPresent fails for this id even if a later write does not happen.
	 */
	@Override
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	public void stopAndDeleteMinimizationJob(String jobId) throws StorageException {
		checkJobStillPresent(jobId);

		//TODO Delete JobOptions with last endcommit logic
		openJobsIndex().removeJob(jobId);
		openJobOptionsIndex().removeJobOptions(jobId); //double removal (not atomic)
		openTestResultsIndex().clearRankingResult(jobId);
	}

	/**
	 * Combines multiple sources into a MethodLocation -> (LastChanged, InvolvedIssues) map.
	 */
	@Override
	public PairList<MethodLocation,
			PairList<Long, Set<MelnevoIssueId>>>
	getRisks(UniformPath uniformPath,
			 TgaCoverageSourceQueryParameters coverageSourceParameters,
			 @Nullable UnresolvedCommitDescriptor baselineCommit,
			 UnresolvedCommitDescriptor endCommit,
			 boolean onlyTestGaps,
			 @Nullable String issueQuery) throws StorageException {
		// Each source can be empty on its own: change-based risks need a baseline other than the
		// default head, and issue-based risks need a non-empty issue query.
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> risksBasedOnChangesSince
				= selectRisksBasedOnChangesSince(uniformPath, baselineCommit, endCommit, onlyTestGaps,
				coverageSourceParameters);
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> risksBasedOnIssues
				= selectRisksBasedOnIssues(uniformPath, issueQuery, endCommit);

		//merge risk results
		Set<MethodLocation> allMethods = new HashSet<>();
		allMethods.addAll(risksBasedOnChangesSince.keySet());
		allMethods.addAll(risksBasedOnIssues.keySet());

		PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> result = new PairList<>();
		for (MethodLocation method : allMethods) {
			Map<Long, Set<MelnevoIssueId>> issueBasedRisks =
					risksBasedOnIssues.getOrDefault(method, Collections.emptyMap());
			Map<Long, Set<MelnevoIssueId>> baselineBasedRisks =
					risksBasedOnChangesSince.getOrDefault(method, Collections.emptyMap());
			result.add(method, mergeRisksSinceMaps(issueBasedRisks, baselineBasedRisks));
		}
		return result;
	}

	/**
	 * Starts from a copy of the issue-based map and folds the baseline entries in, uniting the
	 * issue sets that share a timestamp. For example, {100: {I1}} and {100: {I2}, 200: {}} give
	 * {100: {I1, I2}, 200: {}}. Pair order follows the hash map and is unspecified.
	 */
	private static PairList<Long, Set<MelnevoIssueId>> mergeRisksSinceMaps(
			Map<Long, Set<MelnevoIssueId>> issueBasedRisks,
			Map<Long, Set<MelnevoIssueId>> baselineBasedRisks
	) {
		Map<Long, Set<MelnevoIssueId>> methodRiskExplanation =
				new HashMap<>(issueBasedRisks);
		for (Map.Entry<Long, Set<MelnevoIssueId>> baselineEntry : baselineBasedRisks.entrySet()) {
			methodRiskExplanation.merge(
					baselineEntry.getKey(),
					baselineEntry.getValue(),
					(existing, incoming) -> CollectionUtils.unionSet(existing, incoming)
			);
		}
		return PairList.fromMap(methodRiskExplanation);
	}

	/**
	 * Returns an empty map when there is no baseline or the baseline is the default head, so no
	 * assessment runs in that case. Otherwise it assesses the changes from baseline to end commit
	 * below uniformPath.
	 */
	private Map<MethodLocation,
			Map<Long, Set<MelnevoIssueId>>>
	selectRisksBasedOnChangesSince(UniformPath uniformPath,
								   @Nullable UnresolvedCommitDescriptor baselineCommit,
								   UnresolvedCommitDescriptor endCommit,
								   boolean onlyTestGaps,
								   TgaCoverageSourceQueryParameters coverageSourceParameters) throws StorageException {
		if (baselineCommit == null || baselineCommit.equals(UnresolvedCommitDescriptor.DEFAULT_HEAD)) {
			return Map.of();
		}

		//form parameters for service
		TgaRequestQueryOptions tgaRequestParameters = new TgaRequestQueryOptions(
				false, null, false,
				uniformPath, null
		);

		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		if (!onlyTestGaps) {
			assessmentType = ETgaAssessmentType.CHURN;
		}

		TgaPathRequest request = TgaPathRequest.createRequest(
				coverageSourceParameters,
				new TimeIntervalBasedServiceQueryOptions(endCommit, baselineCommit),
				tgaRequestParameters,
				assessmentType,
				serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId()
		);

		//Map result to fitting output format
		List<AssessedTgaData.AssessedMethodData> assessedMethods = request.fetchAndAssessData()
				.getChangedMethods(true);
		// Each changed method maps to a single timestamp holding the issue of its last change, or
		// an empty set when there is none. If a location repeats, the later put wins.
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> result = HashMap.newHashMap(assessedMethods.size());
		assessedMethods.forEach(method -> result.put(
				method.getLocation(),
				Map.of(
						method.getLastChangeTimestamp(),
						singletonSetIfNotNull(method.getLastChangedInIssueId())
				)
		));
		return result;
	}

	/**
	 * Both returned sets are immutable, so callers that merge must build new sets, as
	 * CollectionUtils.unionSet does in mergeRisksSinceMaps.
	 */
	private static <T> Set<T> singletonSetIfNotNull(@Nullable T element) {
		if (element == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(element);
	}

	/**
	 * A null or empty query short-circuits to an empty map. The issue history index is opened
	 * without a history option, while the query context and the method-issue mappings are read at
	 * the end commit.
	 */
	private Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>>
	selectRisksBasedOnIssues(UniformPath uniformPath,
							 String issueQuery,
							 UnresolvedCommitDescriptor endCommit) throws StorageException {
		if (StringUtils.isEmpty(issueQuery)) {
			return Map.of();
		}

		HistoryAccessOption historyAtEndCommit = determineHistoryOption(endCommit);

		//fold issue query to ids
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		QueryableEntityUtils.QueryContext queryContext = QueryableEntityUtils.QueryContext.ofTimestamp(
				projectStorageSystem,
				serviceInfo.getGlobalStorageSystem(),
				serviceInfo.getUser(),
				StoredQueryIndex.EStoredQueryType.ISSUE,
				historyAtEndCommit
		);
		List<MelnevoIssueId> issueIds = getIssueIds(issueQuery, issueHistoryIndex, queryContext);

		//get changes for issue ids
		MethodIssueIndex methodIssueIndex = openProjectIndex(MethodIssueIndex.class, historyAtEndCommit);
		// One map per issue id, in the same order, which the zip below relies on to pair each
		// issue with its changes.
		List<Map<MethodLocation, Long>> changedByIssues = methodIssueIndex.getMappingsForIssueIds(issueIds);

		return selectRisksBasedOnIssues(
				uniformPath, historyAtEndCommit, PairList.zip(issueIds, changedByIssues)
		);
	}

	/**
	 * Resolves each changed method's path through the virtual path lookup rooted at uniformPath,
	 * and drops methods that fall outside it. The location is rebuilt with the resolved path and
	 * its original region, then grouped by location, then by change timestamp, then by issue. For
	 * example, I1 and I2 both changing m at 100 give {m: {100: {I1, I2}}}.
	 */
	private @NonNull Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>>
	selectRisksBasedOnIssues(UniformPath uniformPath,
							 HistoryAccessOption historyAccessOption,
							 PairList<MelnevoIssueId,
									 Map<MethodLocation, Long>> issuesWithChanges) throws StorageException {
		//check for all changes if they match the filter condition
		//VirtualCodePathUtils: paths can be virtual, which is not usable in the result
		VirtualCodePathUtils.IVirtualPathLookup virtualPathResolver =
				VirtualCodePathUtils.getVirtualPathLookup(uniformPath, getProjectStorageSystem(), historyAccessOption);

		//group risks by method + time
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> result = new HashMap<>();
		for (Pair<MelnevoIssueId, Map<MethodLocation, Long>> entry : issuesWithChanges) {
			MelnevoIssueId issueId = entry.getFirst();
			Map<MethodLocation, Long> methodsChangedByIssueAt = entry.getSecond();
			for (Map.Entry<MethodLocation, Long> methodEntry : methodsChangedByIssueAt.entrySet()) {
				// Get uniform path resolved to the correct entry when virtual paths are used
				MethodLocation methodLocation = methodEntry.getKey();
				Optional<UniformPath> resolvedPath = virtualPathResolver.lookupVirtualPath(methodLocation.getUniformPath());
				if (resolvedPath.isEmpty()) {
					continue; //method is not within resolved path
				}
				methodLocation = new MethodLocation(resolvedPath.get(), methodLocation.getRegion());

				Map<Long, Set<MelnevoIssueId>> methodChanges =
						result.computeIfAbsent(methodLocation, k -> new HashMap<>());
				Set<MelnevoIssueId> methodChangesAt =
						methodChanges.computeIfAbsent(methodEntry.getValue(), k -> new HashSet<>());
				methodChangesAt.add(issueId);
			}
		}
		return result;
	}

	/**
	 * Parse and compile errors in the issue query become BadRequestException, so a bad query
	 * yields a 400 with the parser's message.
	 */
	private static List<MelnevoIssueId> getIssueIds(
			String issueQuery,
			IssueHistoryIndex issueHistoryIndex,
			QueryableEntityUtils.QueryContext queryContext
	) throws StorageException {
		try {
			return QueryableEntityUtils.performQueryWithEmptyHandling(
							issueQuery,
							issueHistoryIndex,
							queryContext
					)
					.stream()
					.map(MelnevoIssueId::fromInternalId)
					.toList();
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Only partition and path are stored, so ranks, durations and coverage counts are not part of
	 * the named list. Returns the number of tests saved.
	 */
	@Override
	public int saveAsNamedTestList(String jobId, String testListName) throws StorageException {
		checkJobStillPresent(jobId);

		PrioritizedTestListIndex jobsIndex = openTestResultsIndex();
		List<PartitionAndPath> jobTests = jobsIndex.getTestList(jobId).stream()
				.map(SelectedTest::toPartitionAndPath).toList();
		openTestListsIndex().storeTestList(new TestListDescriptor(testListName, jobTests));
		return jobTests.size();
	}

	/**
	 * The missing-list check runs before the optional clear, so an unknown name leaves the job's
	 * tests untouched. With replaceTests the current list is emptied before appending.
	 */
	@Override
	public int loadFromNamedTestList(String jobId, String testListName,
			boolean replaceTests) throws StorageException {
		checkJobStillPresent(jobId);

		TestListDescriptor toAppend = openTestListsIndex().getTestList(testListName);
		if (toAppend == null) {
			throw new NotFoundException("Test list with given name not found!");
		}

		PrioritizedTestListIndex testResultsIndex = openTestResultsIndex();
		if (replaceTests) {
			testResultsIndex.clearRankingResult(jobId);
		}

		return appendPartitionAndPaths(jobId, toAppend.getList()).addedTests();
	}

	/**
	 * Test execution and execution unit data are read at the job's end commit, so the appended
	 * tests reflect that commit rather than the current state.
	 */
	private PrioritizedTestListIndex.TestListDeltaSummary appendPartitionAndPaths(
			String jobId,
			List<PartitionAndPath> toAppend
	) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);

		PrioritizedTestListIndex testResultsIndex = openTestResultsIndex();
		HistoryAccessOption historyOption =
				determineHistoryOption(jobOptions.getEndCommit());
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);
		ExecutionUnitIndex executionUnitIndex = openProjectIndex(ExecutionUnitIndex.class, historyOption);

		return TestSelectionStorageUtils.appendPartitionAndPaths(
				job,
				openJobsIndex(),
				testResultsIndex,
				testExecutionIndex,
				executionUnitIndex,
				toAppend
		);
	}

	/**
	 * Additionally-covered counts depend on every earlier test in the list, so the iterator always
	 * starts from the first test and the page is cut from it afterwards.
	 */
	@Override
	public List<SelectedTest> getSelectedTests(String jobId,
											   PaginationOptions paginationOptions) throws StorageException {
		return StorageIterators.extractSubList(
				iterateSelectedTests(jobId),
				paginationOptions.getStartIndex(),
				paginationOptions.getMaxResults()
		);
	}

	/**
	 * Reduces each test's newly covered method set to its size.
	 */
	private StorageIterator<SelectedTest, StorageException> iterateSelectedTests(String jobId) throws StorageException {
		checkJobStillPresent(jobId);
		return StorageIterators.mapSequentially(
				buildAdditionallyCoveredIterator(jobId),
				pair -> SelectedTest.withAdditionallyCoveredMethods(
						pair.getFirst(),
						pair.getSecond().size()
				)
		);
	}

	/**
	 * Columns are the test name derived from the coverage unit path, the partition, the duration
	 * with an "ms" suffix, and the additionally covered count. The rows are limited by the time
	 * budget.
	 */
	@Override
	public Response downloadTestSelectionCsv(String jobId, long timeBudgetMillis) throws StorageException {
		checkJobStillPresent(jobId);

		return ResponseUtils.getFileDownloadResponse(
				IteratorStreaming.createCsvStreamFromStorageIterator(
						new String[]{"Test Path", "Partition", "Duration", "Additionally Covered Methods"},
						test -> new String[]{
								TestUniformPathUtils.convertCoverageUnitPathToTestName(test.uniformPath()),
								test.partition(),
								test.durationInMs() + "ms",
								Long.toString(test.numberOfAdditionallyCoveredMethods())
						},
						buildTimeLimitedTestsIterator(jobId, timeBudgetMillis)
				),
				MoreMediaTypes.TEXT_CSV_TYPE,
				"selected-tests.csv"
		);
	}

	/**
	 * Each test subtracts its duration from the remaining budget and is kept while the remainder
	 * stays at or above zero; a remainder of zero or less marks the budget as spent. With 1000 ms
	 * and tests of 400, 500 and 300 ms, the remainders are 600 (kept), 100 (kept) and -200 (not
	 * kept).
	 */
	private @NonNull StorageIterator<SelectedTest, StorageException> buildTimeLimitedTestsIterator(
			String jobId,
			long timeBudgetMillis
	) throws StorageException {
		return StorageIterators.filterOnReduce(
				iterateSelectedTests(jobId),
				timeBudgetMillis,
				(test, remainingMillis) -> {
					remainingMillis -= test.durationInMs();
					return new StorageIterators.ReductionFilterResult(remainingMillis >= 0, remainingMillis);
				},
				remainingMillis -> remainingMillis <= 0
		);
	}

	/**
	 * Streams one JSON set per test, in rank order, holding the methods that test covers first.
	 * Existence is enforced by getJobOptions, which throws NotFoundException.
	 */
	@Override
	public Response getAdditionallyCoveredMethods(String jobId) throws StorageException {
		return Response.ok(
				IteratorStreaming.createJsonStreamFromStorageIterator(
						StorageIterators.mapSequentially(
								buildAdditionallyCoveredIterator(jobId),
								ImmutablePair::getSecond
						)
				)).build();

	}

	/**
	 * Walks the ranked list in order, keeping a set of method ids already covered that is shared
	 * by all steps of the returned iterator, so the iterator must be consumed once, front to back.
	 * Only methods inside the job's covering path, after virtual path resolution, count. For
	 * example, T1 covering {a, b} and T2 covering {b, c} give T1: {a, b} and T2: {c}.
	 */
	private @NonNull StorageIterator<Pair<SelectedTest, Set<MethodLocation>>, StorageException> buildAdditionallyCoveredIterator(
			String jobId) throws StorageException {
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		HistoryAccessOption historyAccessOption = determineHistoryOption(jobOptions.getEndCommit());
		PrioritizedTestListIndex jobsIndex = openTestResultsIndex();
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		MethodIdIndex methodIdIndex = openProjectIndex(
				MethodIdIndex.class,
				historyAccessOption
		);
		Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(
				jobOptions.getCoveringPath(),
				getProjectStorageSystem(),
				historyAccessOption
		);
		// All id-to-location mappings are loaded once up front instead of being looked up per
		// test.
		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();
		Set<MethodId> alreadyCovered = new HashSet<>();

		return StorageIterators.mapSequentially(
				jobsIndex.listIterator(jobId),
				prioritizableTest -> {
					Set<MethodLocation> testCoversAdditionally = new HashSet<>();
					// One partition and path is queried, so the first result is the only one.
					Set<MethodId> methodsCoveredBy =
							testsToMethodsMapIndex.getMethodsCoveredBy(
											Collections.singletonList(prioritizableTest.toPartitionAndPath()))
									.getFirst()
									.stream()
									.filter(methodId -> pathContainmentChecker.test(methodId.getUniformPath()))
									.collect(Collectors.toSet());
					for (MethodId method : methodsCoveredBy) {
						// add returns true only the first time a method is seen, which makes each
						// method count toward exactly one test.
						if (alreadyCovered.add(method)) {
							testCoversAdditionally.add(allMappings.getMethodLocation(method));
						}
					}

					return Pair.createPair(prioritizableTest, testCoversAdditionally);
				}
		);
	}

	/**
	 * This and the next three index helpers pass no history option; job records, options, ranked
	 * lists and named lists are not read at a commit.
	 */
	private PrioritizedTestListIndex openTestResultsIndex() throws StorageException {
		return openProjectIndex(PrioritizedTestListIndex.class, null);
	}

	private TestMinimizationJobOptionsIndex openJobOptionsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobOptionsIndex.class, null);
	}

	private TestMinimizationJobsIndex openJobsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobsIndex.class, null);
	}

	private TestListIndex openTestListsIndex() throws StorageException {
		return openProjectIndex(TestListIndex.class, null);
	}

	/**
	 * Reads test history at an already resolved commit, as used by postJobTests.
	 */
	private TestHistoryIndex openTestHistoryIndex(CommitDescriptor resolvedCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		return openProjectIndex(TestHistoryIndex.class, historyAccessOption);
	}

	private ExecutionUnitIndex openExecutionUnitIndex(CommitDescriptor resolvedCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		return openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
	}

	/**
	 * Checks the options index rather than the job record, and reports a missing entry as
	 * NotFoundException.
	 */
	private void checkJobStillPresent(String jobId) throws StorageException {
		if (openJobOptionsIndex().getJobOptionsFor(jobId) == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
	}
}
