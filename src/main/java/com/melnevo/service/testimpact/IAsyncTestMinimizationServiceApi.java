/*
 * Declares the REST contract for asynchronous test minimization jobs, where every job-specific
 * endpoint addresses one stored job through its jobId path segment. A client first calls setupJob
 * with request options and gets back the job id as a string. It then fills the job's test list in
 * one of several ways: postJobTests sets the list, putJobTestsFromQuery and
 * putJobTestsFromImpacted append to it, loadFromNamedTestList loads it, and deleteJobTests removes
 * tests by ranking. After that the client calls startJob, polls getTestMinimizationJobStatus, and
 * reads results through getSelectedTests, downloadTestSelectionCsv or
 * getAdditionallyCoveredMethods. The endpoints that modify the test list declare a 405 response
 * for when the job can currently not be modified, so those calls depend on the job's state.
 * startJob, saveAsNamedTestList and loadFromNamedTestList require TEST_SELECTION_RANKING, while
 * the other fourteen endpoints require RETRIEVE_TEST_SUGGESTIONS.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.conqat.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.js_export.ExportToTypeScript;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

public interface IAsyncTestMinimizationServiceApi {

	/** Returns the list of test minimization jobs of the current user for the project. */
	@GET
	@Path("jobs")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the list of test minimization jobs of the current user for the project.",
			tags = "Test Intelligence", responses = {
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ List<TestMinimizationJobRun> getJobs() throws StorageException;

	/** Returns the current computation status of a test minimization job. */
	@GET
	@Path("jobs/{jobId}")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the current computation status of a test minimization job.",
			tags = "Test Intelligence", responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ TestMinimizationJobRun getTestMinimizationJobStatus(@PathParam(value = "jobId") String jobId)
			throws StorageException;

	/** Returns the arguments of the test minimization job. */
	@GET
	@Path("jobs/{jobId}/options")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the arguments of the test minimization job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.") })
	/* ENDPOINT */ TestMinimizationRequestOptions
			getJobOptions(@PathParam(value = "jobId") String jobId) throws StorageException;

	/** Sets the list of tests to minimize in the job. */
	@POST
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Sets the list of tests to minimize in the job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified.") })
	/* ENDPOINT */ int postJobTests(@PathParam(value = "jobId") String jobId, List<String> testNames) throws StorageException;

	@ExportToTypeScript
	enum EDeleteMode {
		/** Only delete the given tests. */
		ONLY_GIVEN,
		/**
		 * The counterpart of ONLY_GIVEN; how it uses the submitted rankings set is decided by the
		 * implementation of deleteJobTests.
		 */
		ALL
	}

	/** Remove the given list of tests (identified by their current ranking) from the list of tests to minimize in the job. */
	@DELETE
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Remove the given list of tests (identified by their current ranking) from the list of tests to minimize in the job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified.") })
	/* ENDPOINT */ int deleteJobTests(@PathParam(value = "jobId") String jobId, Set<Integer> rankings,
			@QueryParam("deleteMode") EDeleteMode deleteMode) throws StorageException;

	/** Append the list of tests to minimize to the job based on a query. */
	@PUT
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Append the list of tests to minimize to the job based on a query.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified.") })
	/* ENDPOINT */ int putJobTestsFromQuery(@PathParam(value = "jobId") String jobId,
										@QueryParam("query") String query,
										@QueryParam("only-with-coverage")
										@Parameter(description = "If true only tests with testwise coverage will be " +
												"considered") boolean onlyWithCoverage)
			throws StorageException, QueryCompilationException, QueryParsingException;

	/** Append the list of impacted tests as tests to minimize to the job.
	 * The impacted tests are computed from the given TIA parameters.
	 */
	@PUT
	@Path("jobs/{jobId}/tests-from-impacted")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Append the list of impacted tests as tests to minimize to the job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "405", description = "The job can currently not be modified.") })
	/* ENDPOINT */ int putJobTestsFromImpacted(@PathParam(value = "jobId") String jobId,
					 @BeanParam TiaRequestOptions options,
					 @QueryParam("cross-annotation-projects") Set<PublicProjectId> crossAnnotationProjects,
					 @QueryParam("test-gaps-only")
					 boolean testGapsOnly)
			throws StorageException, InterruptedException;

	/**
	 * Requests the computation of a minimized test set.
	 */
	@POST
	@Path("jobs")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Request the computation of a minimized test set.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ String setupJob(@BeanParam TestMinimizationRequestOptions options)
			throws StorageException;


	/**
	 * Updates the minimization options for the given job.
	 */
	@PUT
	@Path("jobs/{jobId}")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Updates the minimization options for the given job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ void updateJobOptions(@PathParam(value = "jobId") String jobId, @BeanParam TestMinimizationRequestOptions options)
			throws StorageException;

	/** Starts the given test minimization job. */
	@POST
	@Path("jobs/{jobId}/start")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	@Operation(summary = "Starts the given test minimization job.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
	/* ENDPOINT */ void startJob(@PathParam(value = "jobId") String jobId) throws StorageException;

	/** Stops and deletes the given test minimization job and its results. */
	@DELETE
	@Path("jobs/{jobId}")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Stops and deletes the given test minimization job and its results.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ void stopAndDeleteMinimizationJob(@PathParam("jobId") String jobId) throws StorageException;

	/** Returns the methods that are considered a risk, either because they were changed between the
	 * {@code baseline} and the {@code end} commit or because they were changed in context of the issues
	 * selected by the issue query. Each method comes with the timestamps of its changes and the issue IDs
	 * in context of which these changes were made.
	 */
	@GET
	@Path("risks")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Get risk methods along with an origin of the risk",
			description =
			"""
			Returns all methods that are considered a risk and should therefore be covered with tests. \
			These are either risks because there were changes to the methods in the given time range, \
			or these methods were changed in context of the given issues (defined by an issue query). \
			Along with each method, we provide the last timestamps (long values) of changes and \
			the issue ids in context of that these changes were made.""",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found.") })
	/* ENDPOINT */ PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> getRisks(
			@Parameter(description = "Uniform path to retrieve data for", allowEmptyValue = true)
			@DefaultValue("")
			@QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam TgaCoverageSourceQueryParameters queryParameters,
			@Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a " +
					"timestamp giving the time (in milliseconds since 1970) for which the data should be " +
					"provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by " +
					"the name of the branch, followed by a colon (by default, we use the default branch). You " +
					"can append a \"p1\" to resolve to the immediate parent of the most recent commit at the " +
					"given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. You can append \"e\" " +
					"to include the potential external report uploads of the commit. A parameter value that uses " +
					"all features would be \"master:1601637680000p1e\"")
			@QueryParam("baseline") @Nullable UnresolvedCommitDescriptor baseline,
			@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a " +
					"timestamp giving the time (in milliseconds since 1970) for which the data should be " +
					"provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by " +
					"the name of the branch, followed by a colon (by default, we use the default branch). You " +
					"can append a \"p1\" to resolve to the immediate parent of the most recent commit at the " +
					"given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. You can append \"e\" " +
					"to include the potential external report uploads of the commit. A parameter value that uses " +
					"all features would be \"master:1601637680000p1e\"")
			@QueryParam("end") UnresolvedCommitDescriptor end,
			@QueryParam("test-gaps-only")
			@Parameter(description = "Restrict the changes since the given baseline to test gaps?")
			boolean testGapsOnly,
			@QueryParam("issue-query")
			@Parameter(description = "Given an issue query that selects a set of issues. All methods that where changed by any of these issues are returned as risks.")
			@Nullable String issueQuery
	) throws StorageException, ExecutionException, InterruptedException;

	/**
	 * Saves the list of tests with their ranking as a named test list.
	 */
	@POST
	@Operation(summary = "Saves the list of tests created along this job as a named test list.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
	@Path("jobs/{jobId}/tests/save-as-named-list")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	/* ENDPOINT */ int saveAsNamedTestList(@PathParam("jobId") String jobId, String testListName) throws StorageException;

	/**
	 * Load the list of tests with their ranking from a named test list.
	 */
	@POST
	@Operation(summary = "Load the list of tests of this job from a named test list.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
	@Path("jobs/{jobId}/tests/load-from-named-list")
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	/* ENDPOINT */ int loadFromNamedTestList(@PathParam("jobId") String jobId,
								 @QueryParam("testListName") String testListName,
								 @QueryParam("replaceTests") boolean replaceTests) throws StorageException;

	/** Returns the currently selected list of test (possibly Pareto ranked). */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the currently selected list of test (possibly Pareto ranked).", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ List<SelectedTest> getSelectedTests(@PathParam(value = "jobId") String jobId, @BeanParam PaginationOptions paginationOptions)
			throws StorageException;

	/** Returns the (possibly ranked) list of tests that have been selected for this job as CSV. */
	@GET
	@Path("jobs/{jobId}/tests/csv")
	@Operation(summary = "Returns the (possibly ranked) list of tests that have been selected for this job as CSV.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Produces("text/csv")
	/* ENDPOINT */ Response downloadTestSelectionCsv(@PathParam(value = "jobId") String jobId, @QueryParam("timeBudgetMillis") long timeBudgetMillis)
			throws StorageException;

	/**
	 * Given the test list corresponding to the {@code jobId} (see {@link #getSelectedTests}),
	 * return for each test i in the list, the methods that are covered by test i and not by any test j, j < i.
	 */
	@GET
	@Path("jobs/{jobId}/tests/additional-coverage")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns a list of sets of additionally covered methods. ",
			description =
			"""
			The set on position i denotes that executing the test corresponding to position i \
			covers additionally (relative to the methods covered by tests 0 to i-1) the methods \
			described in the set.""",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "200",
							description = "A list of lists of additionally covered method IDs (element on position i: additional coverage after executing tests 0 to i-1)",
							content = @Content(mediaType = "application/json", schema = @Schema(implementation = MethodLocation[][].class))),
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	/* ENDPOINT */ Response getAdditionallyCoveredMethods(@PathParam(value = "jobId") String jobId)
			throws StorageException;

}
