/*
 * Serves a CSV download of assessed test gap data for one project. The GET handler checks
 * cross-annotation permissions, builds a TGA request from the query parameter beans, fetches and
 * assesses its data, and hands a writer callback to CsvServiceUtils to render the body. The writer
 * emits a seven-column header, then one row per method, sorted by uniform path and then by method
 * name. Line numbers for each row come from line offset converters loaded in one batch from the
 * token element line info index at the request's index access commit. Those converters are keyed
 * by each method's path resolved to its code path, and each row ends with a link to the test gap
 * details view for the method's region.
 */
package com.melnevo.service.testgap;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.BaseUrlContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.string.LineOffsetConverter;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

/** The service for downloading CSV files for changed methods. */
@Path("api/projects/{project}/test-gaps.csv")
public class TgaCsvDownloadService extends CrossAnnotationServiceBase {

	/**
	 * Column labels; their order is set by the writeHeader call, and writeInformationForMethod
	 * must write values in that same order.
	 */
	private static final String CSV_HEADER_TEST_STATE = "Test State";
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_LINES_REGION = "Method Region Lines";
	private static final String CSV_HEADER_METHOD_OFFSET_REGION = "Method Region Offsets";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_FILE_NAME = "File Name";
	private static final String CSV_HEADER_LINK = "Link";

	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			BaseUrlContributor.class })
	@Operation(summary = "Download test gap data", description = "Downloads test gap information as a CSV file", tags = {
			"Test Gap Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ "text/csv" })
	public Response getTestGapDataAsCsv(@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters, @BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentOptions,
			@Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam("exclude-unchanged-methods") boolean excludeUnchangedMethods)
			throws StorageException, RepositoryException {
		// Called first, ahead of building the request and fetching any data.
		this.checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, assessmentOptions);
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// An execution-only assessment changes both the download file name and the label of the
		// fifth CSV column.
		boolean isExecutionOnly = request.getTgaAssessmentType() == ETgaAssessmentType.EXECUTION_ONLY;

		String filename = "testgaps";
		if (isExecutionOnly) {
			filename = "execution";
		}

		// The callback runs inside createCsvString; the baseline timestamp is read from the
		// baseline commit of the time interval and is passed through to every row's link.
		String entity = CsvServiceUtils.createCsvString(
				csvListWriter -> writeTestGapCsv(csvListWriter, assessedTestGapData, isExecutionOnly,
						request.getIndexAccessCommit(), excludeUnchangedMethods, coverageSourceParameters,
						timeIntervalParameters.getBaselineCommit().getTimestamp()));

		// The file name base is "testgaps", or "execution" for an execution-only assessment.
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE, filename);
	}

	private void writeTestGapCsv(CsvListWriter csvListWriter, AssessedTgaData assessedTestGapData,
			boolean isExecutionOnly, CommitDescriptor endCommit, boolean excludeUnchangedMethods,
			TgaCoverageSourceQueryParameters coverageSourceParameters, long baselineTimestamp)
			throws IOException, StorageException {
		String fifthColumnName = CSV_HEADER_TEST_STATE;
		if (isExecutionOnly) {
			fifthColumnName = CSV_HEADER_EXECUTION_STATE;
		}

		csvListWriter.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_LINES_REGION,
				CSV_HEADER_METHOD_OFFSET_REGION, fifthColumnName, CSV_HEADER_FILE_NAME, CSV_HEADER_LINK);

		// The exclude-unchanged-methods query flag is applied here through filterByGrayState, so
		// it decides which methods get rows at all.
		List<AssessedMethodData> methods = assessedTestGapData.filterByGrayState(excludeUnchangedMethods);
		// Sorting by path first and then by name keeps the rows of one file together; e.g. methods
		// b and a in A.java and c in B.java come out as A.java:a, A.java:b, B.java:c.
		List<AssessedMethodData> sortedMethods = CollectionUtils.sort(methods,
				AssessedMethodData.UNIFORM_PATH_COMPARATOR.thenComparing(AssessedMethodData.METHOD_NAME_COMPARATOR));
		URI baseUrl = serviceInfo.getRequestBaseUri();

		// The index is read at the end commit, the same commit the row links point to, so line
		// numbers and links describe one state of the code.
		TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		// Paths are resolved to code paths and deduplicated, so the converters are fetched in a
		// single batch call with one entry per file; the lookup in the loop below must use the
		// same resolution or it will not find the key.
		List<UniformPath> uniformPaths = sortedMethods.stream()
				.map(TgaCsvDownloadService::getResolvedUniformPath)
				.distinct()
				.toList();
		Map<UniformPath, LineOffsetConverter> lineOffsetConvertersByPath = tokenElementLineInfoIndex
				.getRawLineOffsetConvertersByPaths(uniformPaths);

		for (AssessedMethodData method : sortedMethods) {
			// Looked up with the resolved path; a path with no entry in the map gives null here.
			LineOffsetConverter lineOffsetConverter = lineOffsetConvertersByPath
					.get(getResolvedUniformPath(method));
			writeInformationForMethod(csvListWriter, endCommit, baseUrl, method, lineOffsetConverter,
					coverageSourceParameters,
					baselineTimestamp);
		}
	}

	/**
	 * Shared by the batch key list and the per-method lookup so both resolve paths identically.
	 */
	private static UniformPath getResolvedUniformPath(AssessedMethodData method) {
		return method.getLocation().getUniformPath().resolveToCodePath();
	}

	private void writeInformationForMethod(CsvListWriter csvListWriter, CommitDescriptor endCommit, URI baseUrl,
			AssessedMethodData method, LineOffsetConverter lineOffsetConverter,
			TgaCoverageSourceQueryParameters coverageSourceParameters, long baselineTimestamp) throws IOException {

		int startLine = lineOffsetConverter
				.getLine(method
						.getLocation()
						.getRegion()
						.getStart());
		int endLine = lineOffsetConverter
				.getLine(method
						.getLocation()
						.getRegion()
						.getEnd());
		String lineRegion = "[" + startLine + "-" + endLine + "]";

		ETestGapState nodeState = method.getTestGapState();

		String methodName = method.getMethodName();
		// The file name column is the last segment of the unresolved uniform path, whereas the
		// line conversion used the resolved one.
		String shortName = method.getLocation().getUniformPath().getLastSegment();
		String linkToFile = createLinkToFile(baseUrl, method.getLocation().getUniformPath(),
				method.getLocation().getRegion(), endCommit, coverageSourceParameters,
				baselineTimestamp);

		// Seven values written in header order: path, method name, line region, offset region,
		// state description, file name, link.
		csvListWriter.write(method.getLocation().getUniformPath().toString(), methodName, lineRegion,
				method.getLocation().getRegion().toString(),
				nodeState.getShortDescription(), shortName, linkToFile);
	}

	private String createLinkToFile(URI baseUrl, UniformPath uniformPath, OffsetBasedRegion region,
			CommitDescriptor commitDescriptor, TgaCoverageSourceQueryParameters coverageSourceParameters,
			long baselineTimestamp) {
		// The link is built from the request base URL, the primary public project ID and the
		// unresolved end commit, pointing at the method's start and end offsets. It also carries
		// the path in its migration-frontier string form, the requested coverage partitions and
		// the baseline timestamp.
		return new MelnevoCommitLinkProvider(baseUrl.toString(), serviceInfo.getPrimaryPublicId(),
				commitDescriptor.toUnresolvedCommitDescriptor()).createTestGapDetailsLink(
				uniformPath.toStringAsMigrationFrontier(), region.getStart(), region.getEnd(),
				coverageSourceParameters.getPartitions(), baselineTimestamp);
	}
}
