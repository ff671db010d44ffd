/*
 * Hidden, deprecated REST endpoint that serves related-test queries in the legacy request format.
 * It first checks that the requested end commit has been processed. It then converts its legacy
 * options into the current request options using the project's storage system, and hands the call
 * to `RelatedTestSearchService`.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.conqat.engine.persistence.store.StorageException;

@Hidden
@Path("api/projects/{project}/tests/related-to")
public class LegacyRelatedTestSearchService extends ApiBase {

	/**
	 * Used to obtain `RelatedTestSearchService` through the JAX-RS container, so that the delegate
	 * gets its injected context fields just as if it had been requested directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Responses are cached for one second, with an ETag built from the analysis state and the
	 * request, so a changed analysis state or different parameters yield a different ETag.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_2026_5_0, deprecatedSince = EMelnevoVersion.VERSION_2026_6_0)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get the set of tests that are related to the given code delta. The code delta is defined " +
			"by a baseline and an issue id.",
			description = "Tests are selected based on information retrieval techniques. The scoring operator to use " +
					"can be configured by a corresponding parameter. If an issue id is provided, all code modified or added" +
					" in context of the issue is considered. If both a baseline and an issue id are provided, the union of " +
					"the deltas is considered.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412",
					description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400",
					description = "One of the given options is invalid.")
	})
	public RelatedTestsResult getRelatedTests(@BeanParam LegacyRelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
		// Runs before conversion and delegation, so an unprocessed end commit is reported first.
		// The 412 response declared on the operation covers this case.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed, relatedTestsRequestOptions.getEndCommit());
		return resourceContext.getResource(RelatedTestSearchService.class)
				.getRelatedTests(relatedTestsRequestOptions.toRelatedTestsRequestOptions(getProjectStorageSystem()));
	}

}
