/*
 * Collects the security violations of one project from its latest software composition scan
 * results, limited to builds linked to commits on the requested branches. `retrieve` fetches the
 * latest scan results and looks up the revisions of every build. It keeps a build only if one of
 * those revisions maps to a known commit whose branch name is among the given branches. Each
 * security violation of a kept build becomes an item that carries a vulnerability with the same id
 * and severity, if one exists, plus every exclusion rule that matches it. The exclusion rules are
 * read once and shared by all builds.
 */
package com.melnevo.service.servicenow.software_composition;

import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;

/**
 * This class is responsible for extracting all {@link ServiceNowViolationItem}s for one project.
 */
class ServiceNowViolationsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ProjectStorageSystem projectStorageSystem;
	private final PublicProjectId primaryPublicProjectId;
	private final SoftwareCompositionSources sources = new SoftwareCompositionSources();

	public ServiceNowViolationsRetriever(ProjectStorageSystem projectStorageSystem,
										 PublicProjectId primaryPublicProjectId) {
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
	}

	/**
	 * Items come out grouped by build, in the order of the latest scan results, and within a build
	 * in violation order. With an empty branch collection no build passes the filter and the
	 * result is empty.
	 */
	List<ServiceNowViolationItem> retrieve(Collection<String> branches) throws StorageException {
		List<BuildScanResult> buildScanResults = getRelevantBuildScanResults(branches);

		LOGGER.debug("Using following build for project {}: {}", primaryPublicProjectId,
				buildScanResults.stream().map(BuildScanResult::build).toList());
		return extractViolationsFromScanResults(buildScanResults);
	}

	private List<ServiceNowViolationItem> extractViolationsFromScanResults(List<BuildScanResult> scanResults)
			throws StorageException {
		CompositionExclusionRuleIndex exclusionRuleIndex =
				projectStorageSystem.openProjectIndex(CompositionExclusionRuleIndex.class, null);
		// Loaded before the build loop, so every build is matched against the same rule list.
		List<IgnoreViolationRule> exclusionRules = exclusionRuleIndex.getExclusionRules();

		List<ServiceNowViolationItem> items = new ArrayList<>();
		for (BuildScanResult buildScanResult : scanResults) {
			items.addAll(retrieveForBuild(buildScanResult, exclusionRules));
		}
		LOGGER.debug("Found {} relevant violations for project {}.", items.size(), primaryPublicProjectId);
		return items;
	}

	private List<BuildScanResult> getRelevantBuildScanResults(Collection<String> branches) throws StorageException {
		RepositoryRevisionIndex repositoryRevisionIndex =
				projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);

		List<BuildScanResult> latestBuildScanResults = sources.getLatestScanResults(projectStorageSystem);
		LOGGER.debug("Discovered these latest builds for project {}: {}", primaryPublicProjectId,
				latestBuildScanResults.stream().map(BuildScanResult::build).toList());
		return filterForBuildScanResultsOnBranches(repositoryRevisionIndex, latestBuildScanResults, branches);
	}

	private List<BuildScanResult> filterForBuildScanResultsOnBranches(RepositoryRevisionIndex repositoryRevisionIndex,
																	  List<BuildScanResult> buildScanResults,
																	  Collection<String> branches)
			throws StorageException {
		// The revisions of all builds are fetched in one call. A build absent from the returned
		// map gets an empty revision list, so `anyRevisionOnBranch` returns false for it and the
		// build is dropped.
		Map<NameWithVersion, List<String>> revisionsPerBuild =
				sources.getRevisionsForBuilds(projectStorageSystem, buildScanResults.stream().map(BuildScanResult::build).toList());
		List<BuildScanResult> filteredBuildScanResults = new ArrayList<>();
		for (BuildScanResult buildScanResult : buildScanResults) {
			List<String> revisions = revisionsPerBuild.getOrDefault(buildScanResult.build(), List.of());
			if (anyRevisionOnBranch(buildScanResult.build(), repositoryRevisionIndex, revisions, branches)) {
				filteredBuildScanResults.add(buildScanResult);
			} else {
				LOGGER.debug("Ignoring build {} of project {} as it does the commit is not linked to any of these " +
								"branches {}",
						buildScanResult.build(), primaryPublicProjectId, branches);
			}
		}
		return filteredBuildScanResults;
	}

	/**
	 * Collects the known commits of every revision, then returns true at the first commit whose
	 * branch name is contained in `branches`. With no revisions or no commits it returns false.
	 * Example: revision "r1" linked to commits on "main" and "feature", with branches ["main"],
	 * gives true.
	 */
	private boolean anyRevisionOnBranch(NameWithVersion build, RepositoryRevisionIndex repositoryRevisionIndex,
										List<String> revisions, Collection<String> branches) throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (String revision : revisions) {
			commits.addAll(repositoryRevisionIndex.getKnownRepositoryCommits(revision).getFirstList());
		}
		LOGGER.debug("Found these commits linked to build {} in project '{}': {}", build, primaryPublicProjectId,
				commits);
		for (CommitDescriptor commit : commits) {
			if (branches.contains(commit.getBranchName())) {
				return true;
			}
		}
		return false;
	}

	private List<ServiceNowViolationItem> retrieveForBuild(BuildScanResult buildScanResult,
														   List<IgnoreViolationRule> exclusionRules) {

		// Several vulnerabilities can share one id here, since `ListMap` keeps every entry added
		// under a key. `findMatchingVulnerability` then chooses among them by severity.
		ListMap<String, CompositionVulnerability> vulnerabilityById = new ListMap<>();
		buildScanResult.vulnerabilities().forEach(candidate -> vulnerabilityById.add(candidate.id(), candidate));

		List<ServiceNowViolationItem> results = new ArrayList<>();
		for (CompositionViolation violation : buildScanResult.violations()) {
			if (!violation.isSecurityViolation()) {
				// we only create entries for security violations
				continue;
			}
			CompositionVulnerability vulnerability =
					findMatchingVulnerability(violation.getVulnerabilityId(), violation.severity,
							vulnerabilityById).orElse(null);

			// A missing vulnerability does not drop the violation. The item is still created, with
			// a null vulnerability.
			if (vulnerability == null) {
				LOGGER.debug("Could not find vulnerability for violation {} from build {} in project {}: {}",
						violation.getId(), buildScanResult.build(), primaryPublicProjectId, violation.getVulnerabilityId());
			}

			// Every matching rule is attached, not just the first. Violations are kept here even
			// when rules match, so the item carries the rules rather than being filtered out.
			List<IgnoreViolationRule> matchingExclusionRules = findMatchingIgnoreRules(violation, exclusionRules);
			var item = new ServiceNowViolationItem(violation, vulnerability, matchingExclusionRules);
			results.add(item);
		}
		LOGGER.debug("{} violations found for build {} in project {}", results.size(), buildScanResult.build(),
				primaryPublicProjectId);
		return results;
	}

	private static List<IgnoreViolationRule> findMatchingIgnoreRules(CompositionViolation violation,
																	 List<IgnoreViolationRule> exclusionRules) {
		return CollectionUtils.filter(exclusionRules, ignoreRule -> ignoreRule.matches(violation));
	}

	/**
	 * Returns empty when no list is stored for the id. Otherwise it returns the first candidate
	 * with an equal severity; `Objects.equals` also matches when both severities are null.
	 * Example: id "X" stored with severities HIGH then LOW, looked up with LOW, returns the second
	 * entry.
	 */
	private static Optional<CompositionVulnerability> findMatchingVulnerability(String vulnerabilityId, String severity,
																				ListMap<String,
																						CompositionVulnerability> vulnerabilityByIdLookup) {
		List<CompositionVulnerability> vulnerabilityCandidates =
				vulnerabilityByIdLookup.getCollection(vulnerabilityId);
		if (vulnerabilityCandidates == null) {
			return Optional.empty();
		}
		for (CompositionVulnerability vulnerabilityCandidate : vulnerabilityCandidates) {
			if (Objects.equals(severity, vulnerabilityCandidate.severity())) {
				return Optional.of(vulnerabilityCandidate);
			}
		}
		return Optional.empty();
	}
}
