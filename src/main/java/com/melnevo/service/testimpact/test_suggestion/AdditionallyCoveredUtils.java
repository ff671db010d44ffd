package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.SelectedTest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** Computes which methods each test of a ranking executes that no test ranked before it executes. */
public final class AdditionallyCoveredUtils {

	private AdditionallyCoveredUtils() {
	}

	/**
	 * A test with the methods (below the covering path) it executes additionally and those of them that are risks.
	 *
	 * @param test the test
	 * @param additionallyCoveredMethods the methods it executes additionally
	 * @param additionallyCoveredRiskMethods those that are risks
	 */
	public record AdditionallyCovered(SelectedTest test, Set<MethodLocation> additionallyCoveredMethods,
			Set<MethodLocation> additionallyCoveredRiskMethods) {
	}

	/** Maps the ranked tests, in their order, to what each executes additionally (at the history option). */
	public static IStreamWithException<AdditionallyCovered, StorageException> buildAdditionallyCoveredStream(
			HistoryAccessOption historyAccessOption, IStreamWithException<SelectedTest, StorageException> rankedTests,
			UniformPath coveringPath, ProjectStorageSystem storage, Set<MethodLocation> riskLocations)
			throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = storage.openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		MethodIdMap mappings = storage.openProjectIndex(MethodIdIndex.class, historyAccessOption)
				.getMappingsForAllPaths();
		Predicate<UniformPath> included = VirtualCodePathUtils.includedInResolvedTree(coveringPath, storage,
				historyAccessOption);
		// This set is shared by the whole lazily mapped stream: each test's result depends on
		// every test mapped before it, so the stream must be consumed once and in rank order.
		Set<MethodId> alreadyCovered = new HashSet<>();
		return rankedTests.map(test -> {
			Set<MethodLocation> additional = new HashSet<>();
			Set<MethodLocation> additionalRisks = new HashSet<>();
			// One test is queried, so the first result list holds exactly that test's methods.
			for (MethodId method : coverageIndex.getMethodsCoveredBy(List.of(test.toPartitionAndPath())).getFirst()) {
				// The path check runs first, so methods outside the covering path are neither
				// reported nor marked covered; add returns false for a method an earlier test
				// already covered, which skips it.
				if (included.test(method.getUniformPath()) && alreadyCovered.add(method)) {
					MethodLocation location = mappings.getMethodLocation(method);
					additional.add(location);
					// The risk methods are always a subset of this test's additional methods.
					if (riskLocations.contains(location)) {
						additionalRisks.add(location);
					}
				}
			}
			return new AdditionallyCovered(test, additional, additionalRisks);
		});
	}
}
