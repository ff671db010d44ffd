/*
 * Serves a CSV download that lists, for each test execution matched by a stored query at a
 * resolved commit, the methods its coverage units executed, with file path, method name and start
 * and end lines. The endpoint resolves the commit and runs the query against the test history. It
 * keeps only test execution paths and resolves them to partition-qualified coverage units. Those
 * units are streamed in blocks of 100, and each block goes coverage unit → method ids → method
 * locations → names and line regions → rows. Every index is opened with the same history access
 * option, so all lookups read the same commit.
 */
package com.melnevo.service.testimpact;

import static com.melnevo.core.rest.MoreMediaTypes.TEXT_CSV_TYPE;
import static com.melnevo.service.framework.util.ResponseUtils.getFileDownloadResponse;
import static org.conqat.engine.persistence.store.StorageIterators.asStorageIterator;
import static org.conqat.engine.persistence.store.StorageIterators.flattenIterator;
import static org.conqat.engine.persistence.store.StorageIterators.makeBlockIterator;
import static org.conqat.engine.persistence.store.StorageIterators.mapSequentially;
import static org.conqat.lib.commons.collections.CollectionUtils.mapToSet;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.engine.sourcecode.coverage.TestUniformPathUtils;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.region.LineBasedRegion;
import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.string.LineOffsetConverter;
import org.conqat.lib.commons.string.LineOffsetUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;

@Path("api/projects/{project}/test-query/executed-methods.csv")
public class MethodsExecutedByTestCaseService extends QueryServiceBase {

	/**
	 * Handles the download request. With the default all-partitions=true, the partition parameter
	 * is ignored and every partition known to the coverage index is searched. Callers must pass
	 * all-partitions=false for their partition set to take effect.
	 */
	@GET
	@Operation(summary = "Get methods executed by the queried tests", description = "Returns all methods executed by " +
			"the given test execution(s) matched by the given query, as a *.csv file.", tags = "Test Coverage", responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getMethodsExecutedByTest(
			@QueryParam("query") @Parameter(required = true, allowEmptyValue = true) String query,
			@QueryParam("partition")
			@Parameter(description = "The partitions to consider for the test executions") Set<String> partitions,
			@QueryParam("all-partitions")
			@Parameter(description = "Whether all partitions should be included") @DefaultValue("true") boolean allPartitions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {

		// Resolved once up front so that the test history, coverage, method id, method info and
		// line info indexes all see the same commit.
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		// The query yields plain strings, which are converted to uniform paths below.
		List<String> queriedTests = performQueryWithErrorHandling(query, testHistoryIndex, historyAccessOption,
				EStoredQueryType.TEST, serviceInfo);

		// Query results may contain paths that are not test executions; only those passing
		// isTestExecutionPath survive, and collecting into a set drops duplicates.
		Set<UniformPath> queriedTestsExecutionPaths = queriedTests.stream()
				.map(UniformPathCompatibilityUtil::convert)
				.filter(UniformPath::isTestExecutionPath)
				.collect(Collectors.toSet());

		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);

		Set<String> consideredPartitions = partitions;
		if (allPartitions) {
			consideredPartitions = new HashSet<>(coverageIndex.getPartitions());
		}

		// Maps the queried test execution paths, passed as strings, to the coverage units that
		// hold their coverage, each tagged with its partition.
		List<PartitionAndPath> partitionAndCoverageUnits = coverageIndex.resolveTestsWithCoverage(
				mapToSet(queriedTestsExecutionPaths, UniformPath::toString),
				consideredPartitions);

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		TokenElementLineInfoIndex tokenElementLineInfoIndex =
				openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption);
		// Builds the CSV lazily. The header order must match CsvRow.toArray. Units are grouped
		// into blocks of 100 so that each block costs one batch of index lookups. mapSequentially
		// handles blocks one after another, and flattenIterator concatenates the per-block row
		// lists. For example, 250 units become blocks of 100, 100 and 50.
		StreamingOutput streamingOutput = IteratorStreaming.createCsvStreamFromStorageIterator(
				new String[]{"test", "file-path", "method-name", "start-line", "end-line"}, CsvRow::toArray,
				flattenIterator(
						mapSequentially(
								makeBlockIterator(asStorageIterator(partitionAndCoverageUnits), 100),
								tests ->
										getCsvRowsForTests(tests, coverageIndex, methodIdIndex, methodInfoIndex,
												tokenElementLineInfoIndex))
				));

		// The stream is wrapped as a file download named methods-executed-by-test.csv, so rows are
		// computed while the response is written.
		return getFileDownloadResponse(
				streamingOutput,
				TEXT_CSV_TYPE,
				"methods-executed-by-test.csv");
	}

	/**
	 * Processes one block: first resolves which method locations each coverage unit executed, then
	 * turns them into rows. The already opened indexes are passed in rather than reopened per
	 * block.
	 */
	private static @NonNull List<CsvRow> getCsvRowsForTests(List<PartitionAndPath> tests,
															CoverageUnitToMethodsMapIndex coverageIndex,
															MethodIdIndex methodIdIndex,
															MethodInfoIndex methodInfoIndex,
															TokenElementLineInfoIndex tokenElementLineInfoIndex) throws StorageException {
		SetMap<UniformPath, MethodLocation> testedMethodsPerTest =
				getTestedMethods(tests, coverageIndex, methodIdIndex);
		return createCsvRowData(testedMethodsPerTest, methodInfoIndex,
				tokenElementLineInfoIndex);
	}

	private static SetMap<UniformPath, MethodLocation> getTestedMethods(List<PartitionAndPath> partitionAndCoverageUnits,
																		CoverageUnitToMethodsMapIndex coverageIndex,
																		MethodIdIndex methodIdIndex) throws StorageException {
		// The forEach below pairs this list with the input by position, so it relies on one method
		// set per unit in the same order.
		List<MethodSet> methodSets = coverageIndex.getMethodSetsCoveredBy(partitionAndCoverageUnits);
		// One batched lookup resolves every method id of the whole block, instead of one lookup
		// per unit.
		MethodIdMap methodIdMap = getMethodIdMap(methodSets, methodIdIndex);

		SetMap<UniformPath, MethodLocation> result = new SetMap<>();

		CollectionUtils.forEach(partitionAndCoverageUnits, methodSets,
				(partitionAndCoverageUnit, methodSet) -> {
					// Ids that have no location in the map are dropped by the nonNull filter. A
					// unit may therefore yield fewer rows than its set has ids, and a unit with
					// none gets no entry at all.
					Set<MethodId> methodIds = methodSet.toSet();
					methodIds.stream()
							.map(methodIdMap::getMethodLocation)
							.filter(Objects::nonNull)
							.forEach(methodLocation -> result.add(partitionAndCoverageUnit.toUniformPath(),
									methodLocation));
				});

		return result;
	}

	private static MethodIdMap getMethodIdMap(List<MethodSet> methodSets, MethodIdIndex methodIdIndex) throws StorageException {
		// Flattens all method sets of the block into one list of uniform paths for a single index
		// call; toList keeps duplicates.
		List<UniformPath> methodIdUniformPaths = methodSets.stream()
				.map(MethodSet::toSet)
				.flatMap(Collection::stream)
				.map(MethodId::getUniformPath)
				.toList();
		return methodIdIndex.getAllMappingsFor(methodIdUniformPaths);
	}

	private static List<CsvRow> createCsvRowData(
			SetMap<UniformPath, MethodLocation> testedMethodsPerTest,
			MethodInfoIndex methodInfoIndex,
			TokenElementLineInfoIndex tokenElementLineInfoIndex
	) throws StorageException {

		// Names and line converters are fetched once for all locations of the block before the row
		// loop, so the loop itself does only map lookups.
		Map<MethodLocation, String> methodSimpleNames = getMethodSimpleNames(testedMethodsPerTest, methodInfoIndex);
		// The converter map is keyed by the migration-frontier string form of the path. The lookup
		// in the loop uses the same form, so both sides must stay consistent.
		Map<String, LineOffsetConverter> lineOffsetConverterMap = prebuildExecutedMethodToLineOffsetConverterMap(tokenElementLineInfoIndex,
				mapToSet(testedMethodsPerTest.getValues(), MethodLocation::getUniformPath));

		List<CsvRow> csvRows = new ArrayList<>();
		Set<Map.Entry<UniformPath, Set<MethodLocation>>> entries = testedMethodsPerTest.entrySet();
		for (Map.Entry<UniformPath, Set<MethodLocation>> entry : entries) {
			UniformPath testExecutionPath = entry.getKey();
			Set<MethodLocation> testedMethods = entry.getValue();
			for (MethodLocation methodLocation : testedMethods) {
				// The readable test name depends only on the coverage unit path, i.e. the outer
				// key.
				String readableTestName =
						TestUniformPathUtils.convertCoverageUnitPathToTestName(testExecutionPath.toString());
				UniformPath executedMethodUniformPath = methodLocation.getUniformPath();
				String methodName = methodSimpleNames.get(methodLocation);
				Pair<Integer, Integer> startAndEndLine = getStartAndEndLine(methodLocation.getRegion(),
						lineOffsetConverterMap, executedMethodUniformPath.toStringAsMigrationFrontier());
				// The boxed line numbers are unboxed into the record's int fields.
				csvRows.add(new CsvRow(readableTestName, executedMethodUniformPath, methodName, startAndEndLine.getFirst(), startAndEndLine.getSecond()));
			}
		}

		return csvRows;
	}

	private static Map<MethodLocation, String> getMethodSimpleNames(
			SetMap<UniformPath, MethodLocation> testedMethodsPerTest,
			MethodInfoIndex methodInfoIndex) throws StorageException {
		// Copying into a set means a method executed by several tests is queried only once.
		Set<MethodLocation> methodLocations = new HashSet<>(testedMethodsPerTest.getValues());
		PairList<UniformPath, OffsetBasedRegion> methodInfosToQuery = new PairList<>();
		methodLocations.forEach(methodLocation -> methodInfosToQuery.add(methodLocation.getUniformPath(),
				methodLocation.getRegion()));
		// Lookup by exact path and offset region. The result is keyed by MethodLocation, which
		// createCsvRowData later uses to fetch each name.
		Map<MethodLocation, MethodInfo> methodInfoMapForExactPaths =
				methodInfoIndex.getMethodInfoMapForExactPaths(methodInfosToQuery);
		// Keeps only the method name from each info entry.
		return methodInfoMapForExactPaths.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMethodName()));
	}

	private static Map<String, LineOffsetConverter> prebuildExecutedMethodToLineOffsetConverterMap(TokenElementLineInfoIndex tokenElementLineInfoIndex,
																								   Set<UniformPath> executedMethodUniformPaths) throws StorageException {
		// Fetches raw line offset converters for all distinct executed files in one call.
		Map<UniformPath, LineOffsetConverter> convertersByUniformPath =
				tokenElementLineInfoIndex.getRawLineOffsetConvertersByPaths(executedMethodUniformPaths);
		Map<String, LineOffsetConverter> lineOffsetConverterMap = new HashMap<>();
		// Re-keys each converter by the path's migration-frontier string, the same form
		// getStartAndEndLine receives.
		convertersByUniformPath.forEach(
				(path, converter) -> lineOffsetConverterMap.put(path.toStringAsMigrationFrontier(), converter));
		return lineOffsetConverterMap;
	}

	private static Pair<Integer, Integer> getStartAndEndLine(OffsetBasedRegion methodRegion,
															 Map<String, LineOffsetConverter> lineOffsetConverterMap,
															 String executedMethodUniformPath) {
		LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(methodRegion,
				lineOffsetConverterMap.get(executedMethodUniformPath));
		return new Pair<>(lineBasedRegion.getStart(), lineBasedRegion.getEnd());
	}

	/**
	 * One output row; the component order matches the CSV header.
	 */
	private record CsvRow(String testName,
						  UniformPath filePath,
						  String methodName,
						  int startLine,
						  int endLine) {

		/**
		 * Returns the values in header order, with the file path rendered by toString and the line
		 * numbers as decimal strings.
		 */
		private String[] toArray() {
			return new String[]{testName, filePath.toString(), methodName, String.valueOf(startLine),
					String.valueOf(endLine)};
		}
	}

}
