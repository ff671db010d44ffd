/*
 * Ranks tests by textual relatedness to a code delta and serves the result as a JAX-RS resource in
 * two forms: a structured result, or the same ranking as CSV under the "csv" subpath. Both methods
 * take their options through @BeanParam, require the RETRIEVE_TEST_SUGGESTIONS project permission,
 * and share one cache policy whose ETag combines the analysis state with the request. The Swagger
 * text constants are shared so both operations document identical behaviour; only the CSV summary
 * gets a prefix.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.conqat.engine.persistence.store.StorageException;

public interface IRelatedTestSearchService {

	/**
	 * Annotation attributes accept only compile-time constants, so the summary and description
	 * strings are static constants that both operations can reference.
	 */
	String TEST_SELECTION_IR_SUMMARY = "Get the set of tests that are related to the given code delta. " +
			"The code delta is defined by a baseline and an issue id.";
	String TEST_SELECTION_IR_DESCRIPTION = "Tests are selected based on information retrieval techniques. " +
			"The scoring operator to use can be configured by a corresponding parameter." +
			" If an issue id is provided, all code modified or added in context of the issue is considered." +
			" If both a baseline and an issue id are provided, the union of the deltas is considered.";

	/**
	 * Per the declared responses, a 412 means the requested commit is not yet processed and a 400
	 * means an option is invalid.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	RelatedTestsResult getRelatedTests(
			@BeanParam RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException;

	/**
	 * Takes the same options and gives the same ranking as getRelatedTests, but as a raw Response
	 * so the body can be streamed as text/csv.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "As CSV: " + TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@Path("csv")
	@Produces("text/csv")
	Response getRelatedTestsCsv(@BeanParam RelatedTestsRequestOptions relatedTestsRequestOptions)
			throws StorageException;
}
