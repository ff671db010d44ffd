/*
 * Builds, for each method, an explanation of why it is risky, drawn from two sources. One source
 * is the methods changed since a baseline, taken from a test gap assessment of either test gaps or
 * churn. The other is the methods that issues matching a query have changed. Each source yields a
 * map from method to change timestamp to issue ids. `getRisks` joins the method keys of both maps
 * and merges their timestamp maps by set union. A source contributes nothing when its input is
 * absent: a null or unresolvable baseline, an empty query, or no issues at all. Issue query errors
 * surface as `BadRequestException`.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.conqat.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.ArchitectureUniformPath;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Collects the risks of a project:
 *
 * <ul>
 *     <li>churn of the implementation since baseline (or only test gaps),</li>
 *     <li>churn of the implementation tagged with issues matching the given query.</li>
 * </ul>
 *
 * Sources are merged into a single risk map of methods mapped to change timestamps and the related issues.
 */
public class RisksExtractor {

	private final InternalProjectId projectId;
	private final IndexLayer indexLayer;
	private final User currentUser;

	/**
	 * Creates a new instance with the given {@link IndexLayer}.
	 */
	public RisksExtractor(IndexLayer indexLayer, InternalProjectId projectId, User currentUser) {
		this.indexLayer = indexLayer;
		this.currentUser = currentUser;
		this.projectId = projectId;
	}

	/**
	 * Collects all risks. Involves reading test gap data and the {@link IssueIndex}.
	 */
	public PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> getRisks(RisksDefinition risksDefinition,
																					UnresolvedCommitDescriptor endCommit) throws StorageException {
		// The risks definition itself is also passed as the coverage source parameters of the test
		// gap request.
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> risksBasedOnChangesSince =
				selectRisksBasedOnChangesSince(risksDefinition.getBaselineCommit(), endCommit,
						risksDefinition.isTestGapsOnly(), risksDefinition.getCoveringPath(), risksDefinition);

		// Only the issue-based source reads history at a resolved commit. The baseline-based
		// source receives the unresolved end commit.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit,
				() -> indexLayer.openProjectStorageSystem(projectId));

		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> risksBasedOnIssues =
				selectRisksBasedOnIssues(risksDefinition.getIssueQuery(),
						HistoryAccessOption.readCommit(resolvedEndCommit),
						risksDefinition.getCoveringPath());

		// Taking the union means a method found by only one source still appears, merged with an
		// empty map for the other source.
		Set<MethodLocation> allMethods = new HashSet<>();
		allMethods.addAll(risksBasedOnChangesSince.keySet());
		allMethods.addAll(risksBasedOnIssues.keySet());

		PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> result = new
				PairList<>();
		for (MethodLocation method : allMethods) {
			Map<Long, Set<MelnevoIssueId>> issueBasedRisks =
					risksBasedOnIssues.getOrDefault(method, Collections.emptyMap());
			Map<Long, Set<MelnevoIssueId>> baselineBasedRisks =
					risksBasedOnChangesSince.getOrDefault(method, Collections.emptyMap());
			// The issue-based map is the base, and baseline entries are merged into it.
			result.add(method, mergeRisksSinceMaps(issueBasedRisks, baselineBasedRisks));
		}

		return result;
	}


	private Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> selectRisksBasedOnChangesSince(@Nullable UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit, boolean onlyTestGaps, UniformPath forUniformPath, TgaCoverageSourceQueryParameters coverageSourceParameters) throws StorageException {

		if (baselineCommit == null) {
			return Map.of();
		}

		long baselineTimestamp = UnresolvedCommitDescriptorUtils.resolveBaselineTimestamp(baselineCommit,
				indexLayer.openProjectStorageSystem(projectId));
		// A baseline timestamp of `Long.MAX_VALUE` is treated as having no usable baseline, so
		// this source yields no risks.
		if (baselineTimestamp == Long.MAX_VALUE) {
			return Map.of();
		}

		TgaRequestQueryOptions tgaRequestParameters =
				new TgaRequestQueryOptions(false, null, false, forUniformPath, null);
		// TEST_GAP is used when only test gaps are wanted; otherwise CHURN is used.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		if (!onlyTestGaps) {
			assessmentType = ETgaAssessmentType.CHURN;
		}
		var request = TgaPathRequest.createRequest(coverageSourceParameters,
				new BaselinedServiceQueryOptions(endCommit, baselineTimestamp),
				tgaRequestParameters, assessmentType, indexLayer, projectId);

		List<AssessedTgaData.AssessedMethodData> assessedMethods =
				request.fetchAndAssessData(MethodInfoFilter.DEFAULT).getChangedMethods(true);

		// Each assessed method maps to a single-entry map: its last change timestamp leads to its
		// last-changed issue, or to an empty set if it has none. A later method with the same
		// location replaces the earlier entry.
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> result = HashMap.newHashMap(assessedMethods.size());
		assessedMethods.forEach(method -> result.put(method.getLocation(), Map.of(method.getLastChangeTimestamp(),
				singletonSetIfNotNull(method.getLastChangedInIssueId()))));

		return result;
	}

	private Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> selectRisksBasedOnIssues(String issueQuery, HistoryAccessOption historyAtEndCommit, UniformPath forUniformPath) throws StorageException {

		if (StringUtils.isEmpty(issueQuery)) {
			return Map.of();
		}

		IssueIndex issueIndex = indexLayer.openProjectIndex(projectId, IssueIndex.class, null);
		// Skips query parsing and index lookups entirely when the project has no issues.
		if (issueIndex.getIssueCount() == 0) {
			// without any issues there is nothing to query
			return Map.of();
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		try {
			List<MelnevoIssueId> issueIds = queryIssues(issueQuery, projectStorageSystem, historyAtEndCommit);
			if (issueIds.isEmpty()) {
				return Map.of();
			}

			// A null result from this mapper marks a method outside the requested path, and that
			// method is skipped below.
			Function<MethodLocation, @Nullable MethodLocation> methodLocationMapper = createMethodLocationMapper(forUniformPath, projectStorageSystem, historyAtEndCommit);
			MethodIssueIndex methodIssueIndex =
					projectStorageSystem.openProjectIndex(MethodIssueIndex.class, historyAtEndCommit);

			// Pairs each queried issue id with the mapping at the same position of the returned
			// list, which relies on the index answering in the order of `issueIds`.
			Map<MelnevoIssueId, Map<MethodLocation, Long>> changedByIssues =
					PairList.zip(issueIds, methodIssueIndex.getMappingsForIssueIds(issueIds)).toMap();

			Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> result = new HashMap<>();
			// Changes from different issues at the same timestamp accumulate. Example: issues A
			// and B both changing method m at timestamp 100 give m → {100: {A, B}}.
			for (Map.Entry<MelnevoIssueId, Map<MethodLocation, Long>> entry : changedByIssues.entrySet()) {
				MelnevoIssueId issueId = entry.getKey();
				Map<MethodLocation, Long> methodsChangedByIssueAt = entry.getValue();
				for (Map.Entry<MethodLocation, Long> methodEntry : methodsChangedByIssueAt.entrySet()) {
					MethodLocation mappedLocation = methodLocationMapper.apply(methodEntry.getKey());
					if (mappedLocation == null) {
						// filtered out
						continue;
					}
					putIssueChangedForTimestamp(mappedLocation, issueId, methodEntry.getValue(), result);
				}
			}
			return result;
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a mapper for method locations with respect to {@code forUniformPath}. If {@code forUniformPath} is an
	 * {@link ArchitectureUniformPath}, locations are mapped into the architecture tree; otherwise locations outside the
	 * resolved path are mapped to {@code null}. Locations that cannot be mapped are returned as {@code null}.
	 */
	private static Function<MethodLocation, @Nullable MethodLocation> createMethodLocationMapper(UniformPath forUniformPath, ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAtEndCommit) throws StorageException {
		// For architecture paths, the method's file path is looked up in the architecture tree and
		// the region is kept. If the lookup finds no virtual path, the method maps to null.
		if (forUniformPath instanceof ArchitectureUniformPath architecturePath) {
			VirtualCodePathUtils.IVirtualPathLookup architecturePathLookup =
					VirtualCodePathUtils.getVirtualPathLookup(architecturePath, projectStorageSystem,
							historyAtEndCommit);
			return location -> architecturePathLookup.lookupVirtualPath(location.getUniformPath())
					.map(mappedPath -> new MethodLocation(mappedPath, location.getRegion()))
					.orElse(null);
		}
		// non-architecture paths we can check e.g. against the exact path
		Predicate<UniformPath> pathContainmentChecker =
				VirtualCodePathUtils.includedInResolvedTree(forUniformPath, projectStorageSystem,
						historyAtEndCommit);
		// For other paths the location is returned unchanged when its path lies in the resolved
		// tree, and null otherwise.
		return location -> pathContainmentChecker.test(location.getUniformPath()) ? location : null;
	}

	/**
	 * Creates the inner map and set on first use as mutable `HashMap`/`HashSet`, so later issues
	 * for the same method and timestamp can be added to them.
	 */
	private static void putIssueChangedForTimestamp(MethodLocation methodLocation, MelnevoIssueId issueId, Long timestamp, Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> targetMap) {
		Map<Long, Set<MelnevoIssueId>> methodChanges = targetMap.computeIfAbsent(methodLocation, k -> new HashMap<>());
		Set<MelnevoIssueId> methodChangesAt = methodChanges.computeIfAbsent(timestamp, k -> new HashSet<>());
		methodChangesAt.add(issueId);
	}

	private List<MelnevoIssueId> queryIssues(String issueQuery, ProjectStorageSystem projectStorageSystem,
											   HistoryAccessOption historyAtEndCommit) throws StorageException, QueryCompilationException, QueryParsingException {
		// The issue history index is opened without a history option, while the query context is
		// pinned to the end commit's history.
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		QueryableEntityUtils.QueryContext queryContext =
				QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem, indexLayer.openGlobalStorageSystem(), currentUser,
						StoredQueryIndex.EStoredQueryType.ISSUE, historyAtEndCommit);

		// The query yields internal ids, which are converted to `MelnevoIssueId`.
		return QueryableEntityUtils.performQueryWithEmptyHandling(issueQuery, issueHistoryIndex, queryContext)
				.stream().map(MelnevoIssueId::fromInternalId).toList();
	}

	/**
	 * Merges two issues maps mapping timestamps to issues by taking the union of issues for a given timestamp.
	 */
	private static PairList<Long, Set<MelnevoIssueId>> mergeRisksSinceMaps(Map<Long, Set<MelnevoIssueId>> issueRisks, Map<Long, Set<MelnevoIssueId>> baselineRisks) {
		// A copy is made so the source map, which may be an immutable `Map.of` or empty map, is
		// never modified. Example: issues {100: {A}} and baseline {100: {B}, 200: {}} give {100:
		// {A, B}, 200: {}}. The order of the returned pairs follows `HashMap` iteration.
		Map<Long, Set<MelnevoIssueId>> methodRiskExplanation = new HashMap<>(issueRisks);
		for (Map.Entry<Long, Set<MelnevoIssueId>> baselineEntry : baselineRisks.entrySet()) {
			methodRiskExplanation.merge(baselineEntry.getKey(), baselineEntry.getValue(), (existing, incoming) -> CollectionUtils.unionSet(existing, incoming));
		}
		return PairList.fromMap(methodRiskExplanation);
	}

	/**
	 * Returns an empty set instead of a set holding null, so a method changed outside any issue
	 * still gets its timestamp entry with no issues.
	 */
	private static <T> Set<T> singletonSetIfNotNull(@Nullable T element) {
		if (element == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(element);
	}

}
