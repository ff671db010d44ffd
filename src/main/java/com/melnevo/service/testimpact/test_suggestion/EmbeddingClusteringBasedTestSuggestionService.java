/*
 * Serves the REST endpoints for embedding-clustering test suggestion jobs and adds option checks
 * and result shaping on top of the shared asynchronous job handling in the base class. Setup and
 * option updates both validate the options first; updates are limited to the job's creator and
 * also reset the job's start timestamp. Results are read as a persisted ranked test list, cut to a
 * test-count cap and a suite-duration budget, then either paged or streamed as CSV. When a
 * duration budget is set, per-test maximum durations come from the test execution index at the
 * job's resolved end commit.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringJobResultSummary;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.conqat.engine.core.stream.IIteratorWithException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Implementation of {@link IEmbeddingClusteringBasedTestSuggestionServiceApi} which delegates everything to the indices.
 */
@Path("api/projects/{project}/test-suggestions/embedding-clustering")
public class EmbeddingClusteringBasedTestSuggestionService
		extends AsyncTestSuggestionServiceBase<EmbeddingClusteringSuggestionJobOptions, EmbeddingClusteringJobResultSummary>
		implements IEmbeddingClusteringBasedTestSuggestionServiceApi {

	/** The model provider used to check whether an embedding model is configured on this server. */
	@Inject
	private IAiModelProvider aiModelProvider;

	/** {@inheritDoc} */
	@Override
	@Operation(operationId = "setupEmbeddingClusteringTestSuggestionJob", summary = "Sets up an embedding-clustering test suggestion job; optionally starts it immediately.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public String setupJob(EmbeddingClusteringSuggestionJobOptions jobOptions, boolean startImmediately,
						   HttpServletRequest servletRequest) throws StorageException {
		// Validation runs before the base class sees the options, so a rejected request sets up no
		// job.
		validateJobOptions(jobOptions);
		return super.setupJob(jobOptions, startImmediately, servletRequest);
	}

	/** Rejects job options with an invalid target cluster count. */
	private static void validateJobOptions(EmbeddingClusteringSuggestionJobOptions options) {
		// Only zero is rejected here; -1 and any other value pass this check unchanged.
		if (options.getHacTargetClusterCount() == 0) {
			throw new BadRequestException(
					"hacTargetClusterCount must be a positive number or -1 (auto); 0 is not a valid target.");
		}
	}

	/** {@inheritDoc} */
	@Override
	@Operation(operationId = "startEmbeddingClusteringTestSuggestionJob", summary = "Starts the given embedding-clustering test suggestion job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void startJob(String jobId) throws StorageException {
		super.startJob(jobId);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(operationId = "stopAndDeleteEmbeddingClusteringTestSuggestionJob", summary = "Stops and deletes the given embedding-clustering test suggestion job and its results.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void stopAndDeleteJob(String jobId) throws StorageException {
		super.stopAndDeleteJob(jobId);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(operationId = "getEmbeddingClusteringTestSuggestionJobRun", summary = "Returns the current computation status of an embedding-clustering test suggestion job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> getJobRun(String jobId) throws StorageException {
		return super.getJobRun(jobId);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(operationId = "getEmbeddingClusteringTestSuggestionJobOptions", summary = "Returns the arguments of the embedding-clustering test suggestion job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public EmbeddingClusteringSuggestionJobOptions getJobOptions(String jobId) throws StorageException {
		return super.getJobOptions(jobId);
	}

	/** Updates the options of the given job; only the user who created the job may do so. */
	@PUT
	@Path("jobs/{jobId}")
	@Operation(operationId = "updateEmbeddingClusteringTestSuggestionJobOptions", summary = "Updates the options of an embedding-clustering test suggestion job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void updateJobOptions(@PathParam("jobId") String jobId,
								 @BeanParam EmbeddingClusteringSuggestionJobOptions jobOptions) throws StorageException {
		// Options are validated before the ownership check, so invalid options get a 400 even when
		// another user owns the job.
		validateJobOptions(jobOptions);
		// The stored job run supplies the creator's username, which is compared with the calling
		// user's name.
		TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> job = getJobRun(jobId);
		if (!job.getUsername().equals(getUser().getUsername())) {
			throw new ForbiddenException("Insufficient permissions to update job. The job was created by another user.");
		}

		// The job record is rewritten with a start timestamp taken from the shared clock, and the
		// new options are stored afterwards under the same job id.
		openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
		openJobOptionsIndex().setJobOptions(jobId, jobOptions);
	}

	@GET
	@Path("embedding-model-configured")
	@Operation(operationId = "isEmbeddingModelConfigured", summary = "Returns whether at least one AI embedding model is configured on this Melnevo server. Content-based test suggestions are only available if so.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public boolean isEmbeddingModelConfigured() {
		// The query is scoped to the clustering task and to this project's primary public id;
		// whether a matching model exists is decided by the provider.
		EmbeddingModelParameters parameters = EmbeddingModelParameters.builder(EAiTask.TEST_CLUSTERING)
				.setProject(serviceInfo.getPrimaryPublicId().toString())
				.build();
		return aiModelProvider.hasEmbeddingModel(parameters);
	}

	@Override
	public List<SelectedTest> getSelectedTests(String jobId, PaginationOptions paginationOptions, int maxNumTests,
											   long maxSuiteDurationMillis, List<String> partitions) throws StorageException {
		List<SelectedTest> truncated = loadRankedTestsWithinBudget(jobId, maxNumTests, maxSuiteDurationMillis, partitions);
		// Clamping the start index to the list size turns an out-of-range start into an empty page
		// instead of an exception; for example, 10 tests with start 15 give from = 10 and to = 10.
		int from = Math.min(paginationOptions.getStartIndex(), truncated.size());
		int to = truncated.size();

		// A negative maxResults means no page limit, while 0 gives an empty page; for example,
		// start 2, maxResults 3 and 10 tests give subList(2, 5).
		if (paginationOptions.getMaxResults() > -1) {
			to = Math.min(from + paginationOptions.getMaxResults(), truncated.size());
		}

		// The page is a subList view of the freshly built truncated list.
		return truncated.subList(from, to);
	}

	@Override
	public Response downloadTestSelectionCsv(String jobId, int maxNumTests, long maxSuiteDurationMillis,
											 List<String> partitions) throws StorageException {
		List<SelectedTest> tests = loadRankedTestsWithinBudget(jobId, maxNumTests, maxSuiteDurationMillis, partitions);
		// Each selected test becomes one CSV row: its path, its duration with non-positive values
		// as an empty cell, and its additional coverage count, served as a file with a fixed name.
		return ResponseUtils.getFileDownloadResponse(IteratorStreaming.createCsvStreamFromIterator(new String[]{
						"Test Implementation Path", "Max. Duration", "Additional Coverage"},
				test -> new String[]{
						test.uniformPath().toString(),
						formattedDurationOrEmptyForNull(test.durationInMs()),
						Integer.toString(test.additionallyCoveredMethods())
				},
				IIteratorWithException.ofIterator(tests.iterator(), null)),
				MoreMediaTypes.TEXT_CSV_TYPE, "embedding-clustering-tests.csv");
	}

	/**
	 * Returns the max duration in ms as string, or empty string if the duration is zero or negative
	 */
	private static String formattedDurationOrEmptyForNull(long durationInMs) {
		if (durationInMs <= 0) {
			return "";
		}
		return Long.toString(durationInMs);
	}

	@Override
	protected Class<EmbeddingClusteringJobResultSummary> getJobSummaryClass() {
		return EmbeddingClusteringJobResultSummary.class;
	}

	@Override
	protected Class<EmbeddingClusteringSuggestionJobOptions> getJobOptionsClass() {
		return EmbeddingClusteringSuggestionJobOptions.class;
	}

	/**
	 * Loads the persisted test ranking for {@code jobId} and truncates it to the given budget (see
	 * {@link #truncateToBudget}). If a duration budget is active, the per-test max. durations are looked up in the test
	 * execution index of the job's end commit, restricted to the given partitions.
	 */
	private List<SelectedTest> loadRankedTestsWithinBudget(String jobId, int maxNumTests, long maxSuiteDurationMillis,
														   List<String> partitions) throws StorageException {
		// The base class's presence check for the job runs before its test list is read.
		checkJobStillPresent(jobId);
		List<SelectedTest> ranked = openTestListIndex().getTestList(jobId);
		boolean durationBudgetActive = maxSuiteDurationMillis > 0;
		// With no duration budget this map stays empty; truncateToBudget then never reads it.
		Map<String, Long> maxDurationByPath = Map.of();
		List<SelectedTest> rankedForLookup = ranked;
		// No point resolving budget durations for tests the count cap would cut off anyway.
		if (durationBudgetActive && maxNumTests > 0 && maxNumTests < ranked.size()) {
			rankedForLookup = ranked.subList(0, maxNumTests);
		}
		if (durationBudgetActive) {
			// The partitions narrow the lookup; a test with no execution data in them is absent
			// from the map and makes truncateToBudget reject the request.
			maxDurationByPath = openTestExecutionIndexForJob(jobId).getMaxDurationByPathInMs(
					rankedForLookup.stream().map(SelectedTest::uniformPath).toList(), partitions);
		}
		return truncateToBudget(ranked, maxNumTests, maxSuiteDurationMillis, maxDurationByPath);
	}

	/**
	 * Iterates the ranked tests in order, stops once {@code maxNumTests} was reached (if positive) and stops at the
	 * first test whose cumulated duration would exceed {@code maxSuiteDurationMillis} (if positive). When the duration
	 * budget is active, the looked-up max. duration is used for both the check and the selected test's duration, and
	 * {@code maxDurationByPath} must contain it for every selected test; otherwise the test's own duration is kept.
	 */
	private static List<SelectedTest> truncateToBudget(List<SelectedTest> ranked, int maxNumTests,
													   long maxSuiteDurationMillis,
													   Map<String, Long> maxDurationByPath) {
		boolean durationBudgetActive = maxSuiteDurationMillis > 0;
		List<SelectedTest> result = new ArrayList<>();
		long accumulatedMillis = 0;
		for (SelectedTest test : ranked) {
			// The count cap is checked first on each iteration, and a maxNumTests of zero or below
			// disables it.
			if (maxNumTests > 0 && result.size() >= maxNumTests) {
				break;
			}
			long durationMillis;
			if (durationBudgetActive) {
				Long lookedUpDuration = maxDurationByPath.get(test.uniformPath());
				// A missing duration fails the whole request with a 400 rather than skipping the
				// test, because the budget cannot be checked without it.
				if (lookedUpDuration == null) {
					throw new BadRequestException("Cannot enforce duration budget: no execution-time data for test '"
							+ test.uniformPath() + "' in the requested partitions.");
				}
				durationMillis = lookedUpDuration;
				// Selection stops at the first test that would overflow and does not skip ahead to
				// shorter ones. For example, with a budget of 1000 ms and durations 400, 700 and
				// 100, only the first test is kept, since 400 + 700 = 1100 > 1000.
				if (accumulatedMillis + durationMillis > maxSuiteDurationMillis) {
					break;
				}
			} else {
				// Without a duration budget the ranking's stored duration is kept, and the
				// cumulative total is still computed from it.
				durationMillis = test.durationInMs();
			}
			// When the budget is active, the check above guarantees that this sum never exceeds
			// maxSuiteDurationMillis.
			accumulatedMillis += durationMillis;
			// A new record carries the chosen duration and the running total, while the path,
			// partition, rank and coverage counts are copied from the stored ranking.
			result.add(new SelectedTest(test.uniformPath(), test.partition(), durationMillis, test.rank(),
					accumulatedMillis, test.additionallyCoveredMethods(), test.additionallyCoveredRiskMethods()));
		}
		return result;
	}

	/** Opens the test execution index for {@code jobId} at the job's resolved end commit. */
	private TestExecutionIndex openTestExecutionIndexForJob(String jobId) throws StorageException {
		// The job's end commit is resolved to an exact commit so the execution index is read at
		// that point in history.
		CommitDescriptor resolvedCommit = resolveExact(getJobOptions(jobId).getEndCommit());
		return openProjectIndex(TestExecutionIndex.class, HistoryAccessOption.readCommit(resolvedCommit));
	}

}
