/*
 * Returns the test gap ratio for a project scope as a single number, building its request the same
 * way as the CSV download. Permissions are checked on the coverage source parameters, a TGA
 * request is built from the five parameter beans, and its data is fetched and assessed. When the
 * assessed data holds no methods the result is null, which the endpoint documents as a 204
 * response. Otherwise TgaAggregationUtils.calculateRatio computes the value from the request's
 * assessment type and the assessed data.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Calculates the test gap percentage. */
@Path("api/projects/{project}/test-gaps/percentage")
public class TgaPercentageService extends CrossAnnotationServiceBase {

	/**
	 * Calculates the test gap percentage for the given uniform path or the given issue ID. Returns null if no methods
	 * are in scope.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = {
			"Test Gap Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id."),
			@ApiResponse(responseCode = "204", description = "TGA is not configured or no methods are in scope.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_2_0)
	public @Nullable Double getTgaPercentage(@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions)
			throws StorageException, RepositoryException {
		// Called before the request is built, so the check precedes any data fetching.
		this.checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, assessmentQueryOptions);
		// One call both loads the data and assesses it; everything below works on this single
		// result.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// An empty method list yields null before any ratio is computed, so calculateRatio is only
		// reached with at least one method in scope.
		if (assessedData.getMethods().isEmpty()) {
			return null;
		}
		// The request's assessment type is passed alongside the data; it is the same value the CSV
		// service uses to choose between test state and execution state.
		return TgaAggregationUtils.calculateRatio(
				request.getTgaAssessmentType(),
				assessedData);
	}

}
