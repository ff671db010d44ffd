package com.melnevo.service.testgap.table;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.metrics.table.RootedList;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.resource.util.UniformPathUtils;
import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Serves the raw data of the test gap metric table. For each path below the requested path prefix it returns the test
 * gap states, the number of test gaps, the execution states and the churn, together with whether the path is test code.
 */
@Path("api/projects/{project}/test-gaps/metrics")
public class TgaTableService extends CrossAnnotationServiceBase {

	/**
	 * Retrieves various test gap metrics (e.g., test gap state, number of test gaps, execution state and churn) and
	 * returns them in tabular form.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get metric table entries", description = "Retrieves various test gap metrics (e.g., test"
			+ " gap state, number of test gaps, execution state and churn) and returns them in tabular form.", tags = {
			"Test Gap Analysis"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TgaTableEntry> getTgaTable(@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
										   @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
										   @BeanParam TgaRequestQueryOptions tgaRequestParameters,
										   @Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam("exclude-unchanged-methods") boolean excludeUnchangedMethods)
			throws StorageException {

		// checks the permissions for all projects requested
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The request is always built with EXECUTION_ONLY. The other assessment types are computed
		// per row from the same assessed methods.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.EXECUTION_ONLY;

		// create requests and get path information
		TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, timeIntervalParameters,
				tgaRequestParameters, assessmentType, serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId());

		// Reads the index by branch and timestamp of the request's access commit, so the paths and
		// the test-code classification reflect that point in time.
		HistoryAccessOption indexAccess = HistoryAccessOption.readTimestamp(request.getIndexAccessCommit()
				.getBranchName(), request.getIndexAccessCommit().getTimestamp());
		RootedList<SinglePathDescriptor> pathDescriptors = MetricTableServiceUtils.collectAllSubPaths(
				request.getPathPrefix(), indexAccess, getProjectStorageSystem());

		// fetch and assess all methods once for the request
		AssessedTgaData data = request.fetchAndAssessData();

		// classify paths and create map path -> isTestCode
		RootedList.RootedData<SinglePathDescriptor, Boolean> testCodeClassification = pathDescriptors
				.bulkMap(descriptors -> MetricTableServiceUtils.areTestCode(Lists.newArrayList(descriptors.iterator()),
						getProjectStorageSystem().openProjectIndex(ExtendedResourceTypeIndex.class, indexAccess)));

		List<TgaTableEntry> tgaTableEntries = new ArrayList<>();
		List<AssessedMethodData> methods = data.getMethods();
		// The root path comes first, followed by its children. Each gets one table entry.
		for (Map.Entry<SinglePathDescriptor, Boolean> entry : testCodeClassification.rootAndChildEntries().toList()) {
			List<AssessedMethodData> assessedMethods = getMethodsUnderSubpath(entry.getKey(), request, methods);

			List<AssessedMethodData> changedMethodsOnly = assessedMethods;
			if (excludeUnchangedMethods) {
				// Unchanged methods are dropped only from the gap and churn figures. Execution
				// states below always use the unfiltered list.
				changedMethodsOnly = CollectionUtils.filter(assessedMethods,
						method -> method.getAssessment().getStateForAssessmentType(ETgaAssessmentType.CHURN) != ETestGapState.UNCHANGED);
			}

			// A null value marks rows with no relevant methods, so they can be told apart from a
			// real count of zero.
			TgaNumericValue numberOfTestGaps = new TgaNumericValue(null);
			if (!changedMethodsOnly.isEmpty()) {
				numberOfTestGaps = new TgaNumericValue(TgaAggregationUtils.countTestGaps(changedMethodsOnly));
			}

			List<TgaValueEntry> values = new ArrayList<>();
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_STATES, TgaAssessment.create(ETgaAssessmentType.TEST_GAP,
					changedMethodsOnly)));
			values.add(new TgaValueEntry(ETgaFigure.NUMBER_OF_TEST_GAPS, numberOfTestGaps));
			values.add(new TgaValueEntry(ETgaFigure.EXECUTION_STATES, TgaAssessment.create(
					ETgaAssessmentType.EXECUTION_ONLY, assessedMethods)));
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_CHURN, TgaAssessment.create(ETgaAssessmentType.CHURN,
					changedMethodsOnly)));
			tgaTableEntries.add(new TgaTableEntry(entry.getKey(), values, entry.getValue()));
		}
		return tgaTableEntries;
	}

	/**
	 * Retrieve all methods (assessment data) for a given {@code path}. Parameters {@code request} and {@code methods}
	 * are required to manage the prefix of the path request properly.
	 */
	private static List<AssessedMethodData> getMethodsUnderSubpath(SinglePathDescriptor path, TgaPathRequest request,
																   List<AssessedMethodData> methods) {
		// If the sub-path corresponds to the overall path-request prefix we can return all methods.
		// Otherwise only the methods under the sub-path are kept
		if (path.getUniformPath().equals(request.getPathPrefix().toStringAsMigrationFrontier())) {
			// The root row gets the full method list without any prefix comparison.
			return methods;
		} else {
			return CollectionUtils.filter(methods,
					method -> isInSubPath(method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
							path.getUniformPath()));
		}
	}

	/**
	 * Checks if {@code uniformPath} is located in (or equal to) {@code filterPath}.
	 * An empty {@code filterPath} matches all paths, i.e., it always returns {@code true}.
	 */
	static boolean isInSubPath(String uniformPath, String filterPath) {
		// The separator suffix keeps "src/a" from matching "src/ab/x". Only "src/a" itself or
		// paths under "src/a/" match.
		return filterPath.isEmpty() || uniformPath.equals(filterPath) || uniformPath.startsWith(
				filterPath + UniformPathUtils.SEPARATOR);
	}

}
