package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Provides API to obtain the methods that are expected to be covered by the impacted tests if they are rerun.
 * These methods are the ones that are part of {@link ETestGapState#UNTESTED_CHANGE} methods.
 */
@Path("api/projects/{project}/overlay-tests")
public class ImpactedTestCoverageOverlayService extends CrossAnnotationServiceBase {

	/** Retrieves the methods that are expected to be covered by the impacted tests if they are rerun. */
	@GET
	@Operation(summary = "Get test coverage overlay",
			description = "Retrieves the methods that are expected to be covered by the impacted tests if they are rerun.",
			tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestCoverageOverlayData getTestCoverageOverlay(
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions) throws StorageException, RepositoryException {

		// An empty partition list only means "nothing to overlay" when all-partitions is off. With
		// all-partitions on, an empty list is expected and must not short-circuit. The early
		// return yields two empty, still index-aligned lists rather than null.
		if (!partitionsQueryParams.isAllPartitions() && partitionsQueryParams.getPartitions().isEmpty()) {
			// No partitions selected, so there is nothing to overlay
			return new TestCoverageOverlayData(Collections.emptyList(), Collections.emptyList());
		}

		// The coverage source is built from the partition parameters with an empty set as extra
		// argument. The TGA request then combines it with the time interval, issue and assessment
		// options, so the overlay uses the same test gap evaluation as other TGA views.
		ITgaRequest request =
				createTgaRequest(partitionsQueryParams.toCoverageSourceQueryParameters(CollectionUtils.emptySet()),
						timeIntervalBasedParameters, tgaRequestParameters, issueTgaParameters, assessmentQueryOptions);
		// The fetched data is already assessed, so each method carries a test gap state that the
		// filter below can rely on.
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// Both project indexes below are opened at the request's index-access commit. This keeps
		// method IDs and coverage mappings consistent with the assessed TGA data. Reading them at
		// a different commit could mismatch IDs and locations.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(request.getIndexAccessCommit());

		// Only UNTESTED_CHANGE methods are kept, since these are what rerunning impacted tests is
		// expected to cover. The order of this list defines the index alignment of the whole
		// response.
		List<MethodLocation> untestedChangedMethodLocations = CollectionUtils.filterAndMap(
				assessedTestGapData.getMethods(), method -> method.getTestGapState() == ETestGapState.UNTESTED_CHANGE,
				AssessedTgaData.AssessedMethodData::getLocation);

		// Compute the method IDs of the methods that the above untested changes correspond to
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// The returned IDs stay index-aligned with the locations. The nonNull filter further down
		// shows that an entry can be null when a location has no method ID.
		List<MethodId> untestedChangedMethodIds =
				ImpactedTestUtils.computeMethodIds(methodIdIndex, untestedChangedMethodLocations);

		// Compute the mapping of methods to tests that cover them
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);

		// Null IDs are removed only for the lookup. The full, unfiltered ID list is still used
		// below, so the result keeps one position per method location.
		Map<MethodId, PartitionedTestSet> testsToMethodsMapping = ImpactedTestUtils.computeMethodToTestsMapping(
				testsToMethodsMapIndex, partitionsQueryParams,
				CollectionUtils.filter(untestedChangedMethodIds, Objects::nonNull));
		// The mapping is over the unfiltered ID list, so element i belongs to location i. A
		// position is null when its method has no ID or no entry in the mapping, i.e. no known
		// covering tests.
		List<PartitionedTestSet> testsCoveringChangedMethods =
				CollectionUtils.map(untestedChangedMethodIds, testsToMethodsMapping::get);

		// Both lists must have equal length and matching order. Clients pair them by index, so
		// filtering or sorting only one of them would attach tests to the wrong methods.
		return new TestCoverageOverlayData(untestedChangedMethodLocations, testsCoveringChangedMethods);
	}

	/**
	 * Represents data related to test coverage for methods.
	 * This class encapsulates a list of methods along with the corresponding list of tests covering those methods.
	 */
	public static class TestCoverageOverlayData {

		/**
		 * These property names are shared by the field annotations and the constructor parameters.
		 * Changing one constant renames the JSON property consistently for serialization and
		 * deserialization.
		 */
		private static final String METHOD_LOCATIONS_PROPERTY = "methodLocations";
		/**
		 * JSON name of the list aligned index-by-index with "methodLocations".
		 */
		private static final String TESTS_COVERING_METHODS_PROPERTY = "testsCoveringMethods";

		/**
		 * A list of methods for which test coverage information is being considered.
		 * Each {@link MethodLocation} represents the location of a method in the source code.
		 */
		@JsonProperty(METHOD_LOCATIONS_PROPERTY)
		private final List<MethodLocation> methodLocations;

		/**
		 * A list of tests that cover the corresponding methods in the {@link #methodLocations} list.
		 * Each {@link PartitionedTestSet} contains the set of tests covering the method at the same index in the
		 * {@link #methodLocations} list.
		 */
		@JsonProperty(TESTS_COVERING_METHODS_PROPERTY)
		private final List<PartitionedTestSet> testsCoveringMethods;

		/**
		 * Constructs a {@link TestCoverageOverlayData} object with the specified list of method locations and
		 * corresponding tests covering those methods.
		 *
		 * @param methodLocations    List of method locations
		 * @param testsCoveringMethods List of tests that cover the methods at the same indices in {@code methodLocations}.
		 */
		private TestCoverageOverlayData(
				@JsonProperty(METHOD_LOCATIONS_PROPERTY) List<MethodLocation> methodLocations,
				@JsonProperty(TESTS_COVERING_METHODS_PROPERTY) List<PartitionedTestSet> testsCoveringMethods
		) {
			// The list is stored by reference, so callers must not alter it afterwards if the
			// response is to stay consistent.
			this.methodLocations = methodLocations;
			// Must have the same length and order as methodLocations; no check enforces this here,
			// so callers are responsible for it.
			this.testsCoveringMethods = testsCoveringMethods;
		}

	}
}
