package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringJobResultSummary;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Routes of the embedding-clustering test suggestion jobs, addressed by job id under "jobs"; an unknown job id is
 * answered with 404.
 */
public interface IEmbeddingClusteringBasedTestSuggestionServiceApi {

	/** Sets up a job with the options; starts it at once if asked. Returns the job id. */
	@POST
	@Path("jobs")
	/* ENDPOINT */ String setupJob(@BeanParam EmbeddingClusteringSuggestionJobOptions jobOptions,
			@QueryParam("start-immediately") boolean startImmediately, @Context HttpServletRequest servletRequest)
			throws StorageException;

	/** Starts the job. */
	@POST
	@Path("jobs/{jobId}/start")
	/* ENDPOINT */ void startJob(@PathParam("jobId") String jobId) throws StorageException;

	/** Stops and deletes the job and its results. */
	@DELETE
	@Path("jobs/{jobId}")
	/* ENDPOINT */ void stopAndDeleteJob(@PathParam("jobId") String jobId) throws StorageException;

	/** Returns the state and result summary of the job. */
	@GET
	@Path("jobs/{jobId}")
	/* ENDPOINT */ TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> getJobRun(@PathParam("jobId") String jobId)
			throws StorageException;

	/** Returns the options of the job. */
	@GET
	@Path("jobs/{jobId}/options")
	/* ENDPOINT */ EmbeddingClusteringSuggestionJobOptions getJobOptions(@PathParam("jobId") String jobId)
			throws StorageException;

	/**
	 * Returns a page of the job's ranked tests, at most {@code max-tests} (if positive) and within the duration
	 * budget (if positive, with the longest durations of the tests in the partitions).
	 */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	/* ENDPOINT */ List<SelectedTest> getSelectedTests(@PathParam("jobId") String jobId,
			@BeanParam PaginationOptions paginationOptions, @QueryParam("max-tests") int maxNumTests,
			@QueryParam("max-duration-ms") long maxSuiteDurationMillis, @QueryParam("partition") List<String> partitions)
			throws StorageException;

	/** Returns the job's ranked tests within the budgets (see {@link #getSelectedTests}) as CSV. */
	@GET
	@Path("jobs/{jobId}/tests.csv")
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	/* ENDPOINT */ Response downloadTestSelectionCsv(@PathParam("jobId") String jobId,
			@QueryParam("max-tests") int maxNumTests, @QueryParam("max-duration-ms") long maxSuiteDurationMillis,
			@QueryParam("partition") List<String> partitions) throws StorageException;
}
