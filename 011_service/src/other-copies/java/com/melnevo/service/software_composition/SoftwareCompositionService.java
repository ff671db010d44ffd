/*
 * Exposes REST endpoints under a project that read Xray build scan data from the project's
 * JFrogXrayIndex, filter composition violations through locally stored ignore rules, and attach
 * due dates and generic properties from ExternalPropertiesIndex. Ignore rules are created,
 * approved, rejected and deleted in the local index and mirrored to Xray through a JfrogXrayClient
 * built from the matching connector's account credentials, unless test or shadow mode is on.
 * Whether a rule filters anything depends on its approval state: getActiveIgnoreRules admits only
 * rules with no state, EXCLUSION or APPROVAL. Several endpoints first check the project
 * configuration for an SCA connector and return empty results when there is none.
 */
package com.melnevo.service.software_composition;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildScanResultWithProperties;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.ViolationWithProperties;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Response;

/**
 * Provides REST endpoints to query the imported build information from Xray.
 */
@Path("api/projects/{project}/software-composition")
public class SoftwareCompositionService extends ApiBase {

	/**
	 * Shared logger for Xray write failures, invalid deletion requests and option lookups that
	 * fail and are skipped.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the known builds that were synced from Xray. */
	@GET
	@Path("builds")
	@Operation(summary = "Returns the known builds that were synced from Xray", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildInfo> getBuilds() throws IOException, StorageException {
		// A StorageException here is translated only when it can be explained by a missing
		// connector; any other storage failure is rethrown unchanged.
		try {
			JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
			return jFrogXrayIndex.getBuilds();
		} catch (StorageException e) {
			// The connector check is done only after the index failed, so a project with a
			// connector pays no extra configuration lookup on the normal path.
			if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
				throw new BadRequestException(
						"No Software Composition Analysis (SCA) connector configured for project", e);
			} else {
				throw e;
			}
		}
	}

	/** Returns the build versions for a given build name from Xray. */
	@GET
	@Path("builds/{buildName}")
	@Operation(summary = "Returns the known versions for the given build name", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildVersion> getBuildVersions(@PathParam("buildName") String buildName)
			throws StorageException {
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		return jFrogXrayIndex.getBuildVersions(buildName);
	}

	/** Returns the vulnerabilities and composition violations for a given build from Xray. */
	@GET
	@Path("builds/{buildName}/{buildVersion}")
	@Operation(summary = "Returns the build details for the given build", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BuildScanResultWithProperties getBuildDetails(
			@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws IOException, StorageException {
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		// A single name and version pair is requested, so at most one scan result matters and only
		// the first element is read.
		List<BuildScanResult> scanResultsForBuilds =
				jFrogXrayIndex.getScanResultsForBuilds(List.of(new NameWithVersion(buildName, buildVersion)));
		// Returns null, not an empty result, both when the index has no scan for the pair and when
		// it returns a null entry for it.
		if (scanResultsForBuilds.isEmpty() || scanResultsForBuilds.getFirst() == null) {
			return null;
		}
		BuildScanResult scanForBuild = scanResultsForBuilds.getFirst();
		// Only active rules filter here, so violations covered by a rule still waiting for
		// approval stay visible in the build details.
		List<IgnoreViolationRule> ignoreRules = getActiveIgnoreRules(jFrogXrayIndex);
		// A violation is dropped as soon as any active rule matches it; with no active rules the
		// list keeps every violation of the scan.
		List<CompositionViolation> violations =
				scanForBuild.violations()
						.stream()
						.filter(violation -> ignoreRules.stream().noneMatch(ignoreRule -> ignoreRule.matches(violation)))
						.toList();
		// The timestamp, vulnerabilities and build are passed through unchanged; only the
		// violation list is filtered and enriched.
		return new BuildScanResultWithProperties(scanForBuild.lastScanTimestamp(), scanForBuild.vulnerabilities(),
				enrichViolationsWithProperties(violations), scanForBuild.build());
	}

	/**
	 * Returns the vulnerability scan results for the latest builds.
	 */
	@GET
	@Path("violations")
	@Operation(summary = "Returns the violations for each latest build", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildScanResultWithProperties> getCompositionViolations(
			@QueryParam("include-ignored") boolean includeIgnored,
			@QueryParam("include-pending-ignored") boolean includePendingIgnored) throws StorageException {

		// Without an SCA connector the index is never opened, so projects without Xray get an
		// empty list instead of a storage error.
		if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return Collections.emptyList();
		}

		return getViolationsForLatestBuildsWithProperties(includeIgnored, includePendingIgnored);
	}


	/**
	 * Returns the vulnerability scan results for the latest builds, with due dates and properties of the violations.
	 */
	private List<BuildScanResultWithProperties> getViolationsForLatestBuildsWithProperties(
			boolean includeIgnored, boolean includePendingIgnored) throws StorageException {
		// The two flags decide which ignore rules remove violations; see the static
		// getViolationsForLatestBuilds for how each combination is handled.
		List<BuildScanResult> scanResults = getViolationsForLatestBuilds(includeIgnored, includePendingIgnored);

		// Ids are collected across all builds so that due dates and properties are fetched with
		// one batch lookup each, not one lookup per build.
		Set<String> allViolationIds =
				scanResults.stream().flatMap(scanResult -> scanResult.violations().stream()).map(CompositionViolation::getId)
						.collect(Collectors.toSet());

		ExternalPropertiesIndex propertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);

		// Both maps are keyed by violation id; a violation without a stored due date or properties
		// gets null from Map.get and keeps a null field.
		Map<String, Long> dueDates = propertiesIndex.getDueDates(allViolationIds);
		Map<String, Map<String, String>> propertiesMap = propertiesIndex.getGenericProperties(allViolationIds);

		List<BuildScanResultWithProperties> enrichedResults = new ArrayList<>();

		// The output keeps one entry per scan result in the same order as the input, each with its
		// violations wrapped.
		for (BuildScanResult scanResult : scanResults) {
			List<ViolationWithProperties> enrichedViolations = scanResult.violations().stream()
					.map(violation -> new ViolationWithProperties(
							violation,
							dueDates.get(violation.getId()),
							propertiesMap.get(violation.getId())))
					.toList();

			enrichedResults.add(new BuildScanResultWithProperties(
					scanResult.lastScanTimestamp(),
					scanResult.vulnerabilities(),
					enrichedViolations,
					scanResult.build()));
		}

		return enrichedResults;
	}

	private List<BuildScanResult> getViolationsForLatestBuilds(boolean includeIgnored,
															   boolean includePendingIgnored) throws StorageException {
		// Instance convenience that opens the project's Xray index and delegates to the static
		// overload, which is also callable with an index opened elsewhere.
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		return getViolationsForLatestBuilds(jFrogXrayIndex, includeIgnored, includePendingIgnored);
	}

	/**
	 * Returns the ignored composition violations and the rules that caused the ignores.
	 */
	@GET
	@Path("violations/ignored")
	@Operation(summary = "Returns the ignored violations", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ViolationWithIgnoreRule> getIgnoredCompositionViolations(
			@QueryParam("build-name") @Nullable String buildNameToFilterFor,
			@QueryParam("build-version") @Nullable String buildVersionToFilterFor) throws StorageException {
		if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return Collections.emptyList();
		}

		// Build name and version filter only when both are given; otherwise violations come from
		// the latest version of every build.
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);

		List<ViolationWithProperties> violations =
				enrichViolationsWithProperties(getViolations(buildNameToFilterFor, buildVersionToFilterFor, jFrogXrayIndex));
		// Active rules include approved ones and rules with no approval state; the extra pending
		// check below keeps only rules that are not pending.
		List<IgnoreViolationRule> ignoreRules = getActiveIgnoreRules(jFrogXrayIndex);

		List<ViolationWithIgnoreRule> violationsWithIgnoreRule = new ArrayList<>();

		for (ViolationWithProperties violation : violations) {
			// Only the first matching rule is attached, so each violation appears at most once
			// even if several rules cover it.
			Optional<IgnoreViolationRule> firstMatchingRule = ignoreRules.stream().filter(ignoreRule ->
					!ignoreRule.isPendingApproval() && ignoreRule.matches(violation.violation()))
					.findFirst();
			if (firstMatchingRule.isPresent()) {
				violationsWithIgnoreRule
						.add(new ViolationWithIgnoreRule(violation, firstMatchingRule.get()));
			}
		}

		return violationsWithIgnoreRule;
	}

	/**
	 * Keeps a violation if any of the given rules matches; an empty rule list yields an empty
	 * result.
	 */
	private static List<CompositionViolation> violationsMatchingAtLeastOneRule(
			List<CompositionViolation> violations, List<IgnoreViolationRule> ignoreRules) {
		return violations.stream()
				.filter(violation -> ignoreRules.stream()
						.anyMatch(ignoreRule -> ignoreRule.matches(violation)))
				.toList();
	}

	/**
	 * Returns the pending ignored composition violations and the rules that caused the ignores.
	 */
	@GET
	@Path("violations/ignored/pending")
	@Operation(summary = "Returns the ignored violations", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ViolationWithIgnoreRule> getPendingIgnoredViolations(
			@QueryParam("build-name") @Nullable String buildNameToFilterFor,
			@QueryParam("build-version") @Nullable String buildVersionToFilterFor) throws StorageException, IOException {
		// Uses the connector list directly instead of hasSoftwareCompositionToolConnected; both
		// read the same project configuration.
		List<ConnectorConfiguration> softwareCompositionConnectorsInProject =
				getSoftwareCompositionToolConnectorsInProject();
		if (softwareCompositionConnectorsInProject.isEmpty()) {
			return Collections.emptyList();
		}

		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);

		List<ViolationWithProperties> violations =
				enrichViolationsWithProperties(getViolations(buildNameToFilterFor, buildVersionToFilterFor, jFrogXrayIndex));
		// All rules are read here, not only active ones, because pending rules are what this
		// endpoint reports.
		List<IgnoreViolationRule> ignoreRules = getIgnoreRules();

		List<ViolationWithIgnoreRule> pendingIgnoredViolations = new ArrayList<>();
		for (ViolationWithProperties violation : violations) {
			// Mirrors the ignored endpoint but keeps only rules pending approval, so a violation
			// matched by both an active and a pending rule is listed here only via the pending
			// one.
			Optional<IgnoreViolationRule> firstMatchingRule = ignoreRules
					.stream()
					.filter(ignoreRule -> ignoreRule.isPendingApproval() && ignoreRule.matches(violation.violation()))
					.findFirst();
			if (firstMatchingRule.isPresent()) {
				pendingIgnoredViolations
						.add(new ViolationWithIgnoreRule(violation, firstMatchingRule.get()));
			}
		}
		return pendingIgnoredViolations;
	}

	/**
	 * Jackson flattens the violation's fields into the same JSON object as the rule, so clients
	 * see one object with a rule field beside the violation data.
	 */
	public record ViolationWithIgnoreRule(
			@JsonUnwrapped ViolationWithProperties violation, IgnoreViolationRule rule) {
		/**
		 * The annotation is repeated on the accessor because Jackson serializes records through
		 * their accessor methods.
		 */
		@JsonUnwrapped
		public ViolationWithProperties violation() {
			return violation;
		}
	}

	/**
	 * Returns the composition violations that will be ignored/accepted by the given rule
	 */
	@GET
	@Path("violations/for-ignore-rule/{ignoreRuleId}")
	@Operation(summary = "Returns the violations affected by the given Ignore Rule (Id), based on the latest builds", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CompositionViolation> getViolationsForIgnoreRule(@PathParam("ignoreRuleId") String ignoreRuleId)
			throws StorageException {
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		// An unknown rule id yields 404 rather than an empty list, so clients can tell a missing
		// rule from a rule matching nothing.
		IgnoreViolationRule ignoreRule = jFrogXrayIndex.getIgnoreRule(ignoreRuleId);
		if (ignoreRule == null) {
			throw new NotFoundException("No such Ignore Rule with id " + ignoreRuleId);
		}
		// The rule is applied regardless of its approval state, against every violation of the
		// latest builds, including ones already ignored by other rules.
		return violationsMatchingAtLeastOneRule(getViolations(null, null, jFrogXrayIndex), List.of(ignoreRule));
	}

	/** Returns the number of software composition tools for the given project. */
	@GET
	@Path("connector-count")
	@Operation(summary = "Returns the number of Software Composition Analysis (SCA) tools in the given project.", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public int getSoftwareCompositionConnectorCount() throws StorageException {
		// Counts connectors whose name is one of the SCA tool names; zero when the project
		// configuration is missing.
		return getSoftwareCompositionToolConnectorsInProject().size();
	}

	/** Returns true if a Software Composition tool is connected in the given project. */
	public static boolean hasSoftwareCompositionToolConnected(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Static so callers holding only a ProjectStorageSystem can run the same connector check
		// the endpoints use.
		return !getSoftwareCompositionToolConnectorsInProject(projectStorageSystem).isEmpty();
	}

	/** Returns Software Composition tool connectors in the project. */
	private @NonNull List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject()
			throws StorageException {
		return getSoftwareCompositionToolConnectorsInProject(getProjectStorageSystem());
	}

	/** Returns Software Composition Tool connectors in the project. */
	private static @NonNull List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		// A project without configuration is treated as having no connectors instead of failing.
		if (projectConfig == null) {
			return Collections.emptyList();
		}

		// Connectors are selected by their readable tool name, so only connectors of a type listed
		// in ESoftwareCompositionAnalysisTool count.
		return projectConfig.getConnectorsByNames(ESoftwareCompositionAnalysisTool.getReadableNames());
	}

	private List<CompositionViolation> getViolations(@Nullable String buildNameToFilterFor,
													 @Nullable String buildVersionToFilterFor, JFrogXrayIndex jFrogXrayIndex) throws StorageException {
		// Both values must be present to filter; with only a build name, for example, the name is
		// ignored and latest builds of all names are used.
		if (buildNameToFilterFor != null && buildVersionToFilterFor != null) {
			return jFrogXrayIndex.getScanResultsForBuilds(
							List.of(new NameWithVersion(buildNameToFilterFor, buildVersionToFilterFor))).stream()
					.flatMap(scanInfo -> scanInfo.violations().stream()).toList();
		} else {
			// Both include flags are true, so the result is every violation of the latest builds
			// with no ignore rule applied; callers do their own rule matching.
			return getViolationsForLatestBuilds(true, true).stream()
					.flatMap(scanInfo -> scanInfo.violations().stream()).toList();
		}
	}

	private static List<IgnoreViolationRule> getActiveIgnoreRules(JFrogXrayIndex jFrogXrayIndex)
			throws StorageException {
		// Rules with state PENDING_EXCLUSION or REJECTION are left out, as are any other states
		// not listed.
		return jFrogXrayIndex.getIgnoreRules().stream()
				.filter(ignoreRule ->
						ignoreRule.approvalState() == null ||
								ignoreRule.approvalState().state() == FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION ||
								ignoreRule.approvalState().state() == FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL)
				.toList();
	}

	@NotNull
	private List<ViolationWithProperties> enrichViolationsWithProperties(List<CompositionViolation> filteredViolations)
			throws StorageException {
		// Duplicate ids collapse in the set, so a violation appearing in several builds is looked
		// up only once.
		Set<String> violationIds = filteredViolations.stream()
				.map(CompositionViolation::getId)
				.collect(Collectors.toSet());

		ExternalPropertiesIndex propertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);
		Map<String, Long> dueDates = propertiesIndex.getDueDates(violationIds);
		Map<String, Map<String, String>> propertiesMap = propertiesIndex.getGenericProperties(violationIds);

		// Order and count of the input are preserved; each violation gets its own due date and
		// properties or null when none are stored.
		return filteredViolations.stream()
				.map(violation ->
						new ViolationWithProperties(
								violation,
								dueDates.get(violation.getId()),
								propertiesMap.get(violation.getId())))
				.toList();
	}

	/** Returns all composition tool builds found for the given revisions as a mapping revision->((buildName
	 * buildVersion)).
	 */
	@GET
	@Path("builds-for-revisions")
	@Operation(summary = "Returns the build(s) found for the given revisions (e.g. a Git commit hash)", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SetMap<String, NameWithVersion> getBuildsForRevisions(@QueryParam("revision") List<String> revisions)
			throws StorageException {
		// Returns an empty mapping instead of opening the Xray index when no SCA connector is
		// configured.
		if (!hasSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return new SetMap<>();
		}
		return openProjectIndex(JFrogXrayIndex.class, null).getBuildsForRevisions(revisions);
	}

	/** Returns list of Commit hashes associated with the build. */
	@GET
	@Path("builds/{buildName}/{buildVersion}/commit")
	@Operation(summary = "Get commits for a build name and version", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitsForBuild getCommitsForBuild(
			@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws IOException, StorageException {
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		// The index returns revisions recorded for the build; an empty list or a null first entry
		// means no commits are known.
		List<String> commitHashes =
				jFrogXrayIndex.getRevisionsForBuild(new NameWithVersion(buildName, buildVersion));
		if (commitHashes.isEmpty() || commitHashes.getFirst() == null) {
			// Both lists are empty in this case, so clients can distinguish no known revisions
			// from revisions that match no repository commit.
			return new CommitsForBuild(Collections.emptyList(), Collections.emptyList());
		}
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		Set<CommitDescriptor> commits = new HashSet<>();
		// Each raw hash is resolved to the repository commits known for it; a set collects them so
		// a commit reached from two hashes is listed once.
		for (String commitHash : commitHashes) {
			commits.addAll(index.getKnownRepositoryCommits(commitHash).extractFirstList());
		}
		List<RepositoryLogEntryAggregate> repositoryLogEntries = new ArrayList<>();
		// The log index is queried only when at least one commit was resolved; null log entries
		// are dropped from the result.
		if (!commits.isEmpty()) {
			repositoryLogEntries = openProjectIndex(RepositoryLogIndex.class, null).getEntries(commits.stream().toList())
					.stream().filter(Objects::nonNull).toList();
		}

		// Raw hashes are returned as well, so clients still see revisions that did not resolve to
		// any repository log entry.
		return new CommitsForBuild(repositoryLogEntries, commitHashes);
	}

	/**
	 * Pairs the resolved repository log entries with the unresolved revision strings from the Xray
	 * index.
	 */
	public record CommitsForBuild(
			List<RepositoryLogEntryAggregate> logEntries, List<String> rawCommitHashes) {
	}

	/** Returns all ignore rules */
	@GET
	@Path("ignore-rules")
	@Operation(summary = "Returns the Ignore Rules for violations (incl. rules pending approval, if approval is turned on in the project options)", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<IgnoreViolationRule> getIgnoreRules() throws IOException, StorageException {
		// Returns every stored rule, whatever its approval state; callers that need only effective
		// rules filter by approval state themselves.
		return openProjectIndex(JFrogXrayIndex.class, null).getIgnoreRules();
	}

	/** Returns the ignore rule with the given ID */
	@GET
	@Path("ignore-rules/{ruleId}")
	@Operation(summary = "Gets the Ignore Rule for the given rule ID", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public IgnoreViolationRule getIgnoreRule(@PathParam("ruleId") String ruleId) throws StorageException {
		// Whatever the index returns for an unknown id is passed through as the response.
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		return jFrogXrayIndex.getIgnoreRule(ruleId);
	}

	/** Deletes an ignore rule from Melnevo's DB and (if it was synced to Xray) on Xray */
	@DELETE
	@Path("ignore-rules/{ruleId}")
	@Operation(summary = "Returns the Ignore Rules for violations", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteIgnoreRule(@PathParam("ruleId") String ruleId) throws StorageException {
		// An unknown id is only logged and the request succeeds, so deleting twice does not fail.
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		IgnoreViolationRule ignoreRule = jFrogXrayIndex.getIgnoreRule(ruleId);
		if (ignoreRule == null) {
			LOGGER.warn("Received invalid Ignore rule ID for deletion, ignoring: {}", ruleId);
			return;
		}
		// The local rule is removed before Xray is contacted, so a failed Xray call leaves the
		// local deletion in place.
		jFrogXrayIndex.deleteIgnoreRules(List.of(ruleId));
		// Rules stored without an Xray id, such as ones created in test mode, while pending
		// approval or after a failed push, can only be deleted locally.
		if (ignoreRule.xrayRuleId() == null) {
			LOGGER.warn("Cannot delete Ignore rule from Xray, as its Xray Rule ID is unknown: {}", ruleId);
			return;
		}
		deleteIgnoreRuleFromXrayUnlessInTestMode(ignoreRule);
	}

	private void deleteIgnoreRuleFromXrayUnlessInTestMode(IgnoreViolationRule ignoreRule) {
		// In test or shadow mode nothing is sent to Xray; the local deletion has already happened.
		if (isInShadowModeOrTestMode()) {
			return;
		}
		try {
			// An empty project key becomes null so the request is sent without a project key.
			String projectKey = StringUtils.nullIfEmpty(JfrogXrayClient.determineXrayApiProjectKey(
					ignoreRule.xrayProjectKey()));
			// The client is looked up by the account stored on the rule, so the connector for that
			// account must still exist in the project.
			Response<ResponseBody> xrayResponse =
					getFrogClient(ignoreRule.tsAccountIdentifier()).getClient()
							.deleteIgnoreRule(ignoreRule.xrayRuleId(), projectKey).execute();
			// A non-success status is turned into a StorageException so it is logged by the same
			// catch as I/O failures; neither reaches the caller.
			if (!xrayResponse.isSuccessful()) {
				throw new StorageException("Could not delete Ignore Rule, status: " + xrayResponse);
			}
		} catch (StorageException | IOException e) {
			LOGGER.error("Failed to delete Ignore rule {}: {}", ignoreRule.xrayRuleId(), e.getMessage(), e);
		}
	}

	private boolean isInShadowModeOrTestMode() {
		try {
			// Either the global test-mode toggle or the server shadow-mode option blocks all
			// writes to Xray.
			return EFeatureToggle.ENABLE_TEST_MODE.isEnabled() ||
					ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem());
		} catch (StorageException e) {
			LOGGER.error("Failed to determine if shadow mode is enabled", e);
			// Mode is unknown, so behave as in test mode and do not write to Xray.
			return true;
		}
	}

	/** Result of pushing an ignore rule to Xray: the Xray ID of the created rule (if any) and warnings */
	public record XrayIgnoreRulePushResult(@Nullable String xrayIdOfCreatedRule, List<String> warnings) {
	}

	/** Creates a local ignore rule in Melnevo, as well as on Xray (if possible) */
	@POST
	@Path("violations/ignore")
	@Operation(summary = "Creates a Ignore Rule for Violations, both in Xray (if possible) and Melnevo. Returns a list of warnings that occurred during creation.", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.EXCLUDE_RED_FINDINGS)
	public List<String> ignoreViolation(@RequestBody IgnoreViolationRequest ignoreRequest)
			throws IOException, StorageException {
		// The project option decides whether a new rule takes effect immediately or waits for
		// approval.
		boolean useApprovalWorkFlow = readApprovalOption().shouldUseApprovalWorkFlowForCompositionViolations();
		List<String> warnings = new ArrayList<>();
		// The client is resolved up front, so an unknown account fails with 404 before anything is
		// stored, even when the rule will wait for approval.
		JfrogXrayClient client = getFrogClient(ignoreRequest.tsAccountIdentifier());
		String xrayIdOfCreatedRule = null;
		// With the approval workflow the push to Xray is postponed to approvePendingIgnoreRule,
		// and the local rule starts without an Xray id.
		if (!useApprovalWorkFlow) {
			// no approval workflow -> synchronously send ignore rules out to XRay
			XrayIgnoreRulePushResult xrayPushResult = pushIgnoreRuleToXrayUnlessInTestMode(ignoreRequest, client);
			// Warnings come only from the push; when the workflow is on, the returned list stays
			// empty.
			warnings = xrayPushResult.warnings();
			xrayIdOfCreatedRule = xrayPushResult.xrayIdOfCreatedRule();
		}

		try {
			// Apply approval workflow:
			var approvalType = FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION;
			if (useApprovalWorkFlow) {
				approvalType = FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;
			}
			JFrogXrayIndex xrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
			// Store new ignored violation locally:
			IgnoreViolationRule ignoreRule = new IgnoreViolationRule(
					getUser().getUsername(),
					UUID.randomUUID().toString(),
					Date.from(Instant.now()).toString(),
					ignoreRequest.notes(),
					null,
					ignoreRequest,
					xrayIdOfCreatedRule,
					ignoreRequest.externalProjectKey(),
					ignoreRequest.tsAccountIdentifier(),
					new IgnoreRuleApprovalState(approvalType, null, null, null));
			// The rule is stored even when the Xray push failed, so it filters locally and the
			// failure shows up only in the returned warnings.
			xrayIndex.storeIgnoreRules(List.of(ignoreRule));
			return warnings;
		} catch (StorageException e) {
			// Storage failures are reported as HTTP 500 with the storage message included.
			throw new InternalServerErrorException("Unexpected error storing ignored violation: " + e.getMessage(), e);
		}
	}

	private FindingExclusionApprovalOption readApprovalOption() throws StorageException {
		// Read per call from the project option index, so option changes apply to the next
		// request.
		return FindingExclusionApprovalOption.getInstance(openProjectIndex(ProjectOptionIndex.class, null));
	}

	/** Approve an ignore */
	@POST
	@Path("ignore-rules/{ignoreRuleId}/approve")
	@Operation(summary = "Approves or rejects a Ignore Rule that has a pending approval state", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION)
	public XrayIgnoreRulePushResult approvePendingIgnoreRule(
			@PathParam("ignoreRuleId") String ignoreRuleId, @QueryParam("comment") @Nullable String approvalComment)
			throws StorageException {
		// Runs before any state change, so a rejected rationale leaves the rule untouched.
		checkNonEmptyRationale(approvalComment);

		// The approved state is stored before the push, so the rule is active locally even if Xray
		// rejects it.
		IgnoreViolationRule updatedRule =
				setIgnoreRuleState(ignoreRuleId, FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL,
						approvalComment);

		// The push uses the filters and account stored in the original request, via the rule's
		// ignoreFilters.
		XrayIgnoreRulePushResult xrayPushResult = pushIgnoreRuleToXrayUnlessInTestMode(
				updatedRule.ignoreFilters(),
				getFrogClient(updatedRule.ignoreFilters().tsAccountIdentifier()));

		// A second store adds the Xray id only when Xray returned one; otherwise the approved rule
		// stays without an Xray id and the warnings are returned.
		if (xrayPushResult.xrayIdOfCreatedRule() != null) {
			IgnoreViolationRule updatedRuleWithXrayRuleId =
					updatedRule.withXrayRuleId(xrayPushResult.xrayIdOfCreatedRule());
			openProjectIndex(JFrogXrayIndex.class, null).storeIgnoreRules(List.of(updatedRuleWithXrayRuleId));
		}
		return xrayPushResult;
	}

	/** Reject an ignore */
	@POST
	@Path("ignore-rules/{ignoreRuleId}/reject")
	@Operation(summary = "Rejects a Ignore Rule that has a pending approval state", tags = {
			"Software Composition"})
	@RequiresProjectPermission(EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION)
	public void rejectPendingIgnoreRule(
			@PathParam("ignoreRuleId") String ignoreRuleId, @QueryParam("comment") @Nullable String rejectionComment)
			throws StorageException {
		// Rejection only stores the new state; nothing is sent to Xray because the rule was never
		// pushed while pending.
		checkNonEmptyRationale(rejectionComment);
		setIgnoreRuleState(ignoreRuleId, FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION,
				rejectionComment);
	}

	private void checkNonEmptyRationale(String rationale) {
		try {
			// The check throws only when the rationale is empty and the server blacklisting option
			// disables empty rationales.
			if (StringUtils.isEmpty(rationale) &&
					BlacklistingOption.getBlacklistingOption(
							openGlobalIndex(ServerOptionIndex.class)).disableEmptyRationale) {
				throw new BadRequestException("Non-empty rationale is required!");
			}
		} catch (StorageException e) {
			// If the option cannot be read, the check is skipped and the request proceeds with an
			// empty rationale.
			LOGGER.error("Error while trying to check if rationale is empty, skipping check", e);
		}
	}

	private IgnoreViolationRule setIgnoreRuleState(
			String ignoreRuleId, FindingBlacklistEvent.EExtendedBlacklistChangeType newState,
			@Nullable String approveOrDenyNotes) throws StorageException {
		JFrogXrayIndex jFrogXrayIndex = openProjectIndex(JFrogXrayIndex.class, null);
		IgnoreViolationRule rule = jFrogXrayIndex.getIgnoreRule(ignoreRuleId);
		if (rule == null) {
			throw new NotFoundException("No Ignore Rule with id " + ignoreRuleId + " was found.");
		}
		// With self approval disabled, the rule's creator may neither approve nor reject it; the
		// creator is compared by username.
		if ((newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL
				|| newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION)
				&& getUser().getUsername().equals(rule.tsCreatorUser())
				&& !readApprovalOption().isAllowSelfApproval()) {
			throw new BadRequestException("User " + rule.tsCreatorUser()
					+ " is not allowed to approve/reject their own ignore rule (self approval/rejection can be enabled in the project options).");
		}
		// Runs after the self-approval check, so a creator without self approval gets that error
		// even for a rule that is no longer pending.
		if ((newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL
				|| newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION)
				&& !rule.isPendingApproval()) {
			throw new BadRequestException("Ignore Rule with id " + ignoreRuleId + " is not pending approval.");
		}

		// The new approval state records the acting user, the notes and the current time in
		// milliseconds; the rest of the rule is kept.
		IgnoreViolationRule updatedRule = rule.with(
				new IgnoreRuleApprovalState(newState,
						getUser().getUsername(), approveOrDenyNotes, DateTimeUtils.millisNow()));

		// Stored under the same rule id, so this updated rule takes the place of the old one in
		// later lookups.
		jFrogXrayIndex.storeIgnoreRules(List.of(updatedRule));
		return updatedRule;
	}

	/**
	 * Pushes the given ignore rule to xray and returns the push result
	 */
	private XrayIgnoreRulePushResult pushIgnoreRuleToXrayUnlessInTestMode(
			IgnoreViolationRequest ignoreRequest, JfrogXrayClient client) {
		// The Test Mode warning and null id tell callers nothing was created in Xray.
		if (isInShadowModeOrTestMode()) {
			return new XrayIgnoreRulePushResult(null, List.of("Test Mode"));
		}
		String xrayIdOfCreatedRule = null;
		List<String> warnings = new ArrayList<>();
		try {
			// The Xray request body is derived from the local request, so the rule created in Xray
			// carries the same filters.
			JfrogXrayClient.IgnoreRuleRequest xrayRequestBody =
					JfrogXrayClient.IgnoreRuleRequest.forTsRequest(ignoreRequest);

			String projectKey = StringUtils.nullIfEmpty(JfrogXrayClient.determineXrayApiProjectKey(
					ignoreRequest.externalProjectKey()));

			Response<ResponseBody> response =
					client.getClient().createIgnoreRule(xrayRequestBody, projectKey).execute();

			if (response.isSuccessful()) {
				String responseText = response.message();
				// Only a success message with this prefix yields an id: for a message ending in ":
				// 42", split at the colon gives "42" after trimming. Other success messages leave
				// the id null with no warning.
				if (responseText.startsWith("successfully added ignore rule with id:")) {
					xrayIdOfCreatedRule = responseText.split(":")[1].trim();
				}
			} else {
				// Non-success responses are logged and returned as warnings; no exception reaches
				// the caller.
				String message =
						"Error while creating Ignore Rule in Xray: " + response.code() + ": " + response.message();
				LOGGER.error(message);
				warnings.add(message);
			}
		} catch (IOException e) {
			// I/O failures become warnings too, but unlike error responses they are not logged.
			String error = e.getMessage();
			String message = "Request error while creating Ignore Rule in Xray: " + error;
			warnings.add(message);
		}
		return new XrayIgnoreRulePushResult(xrayIdOfCreatedRule, warnings);
	}

	public static List<BuildScanResult> getViolationsForLatestBuilds(JFrogXrayIndex jFrogXrayIndex,
																	 boolean includeIgnored, boolean includePendingIgnored) throws StorageException {
		// Each build name maps to its latest version, so exactly one scan per build name is
		// requested.
		Map<String, String> latestVersionsByBuildName = jFrogXrayIndex.getLatestBuildsVersions();
		List<BuildScanResult> scanInfos = jFrogXrayIndex.getScanResultsForBuilds(
				latestVersionsByBuildName.entrySet().stream()
						.map(entry -> new NameWithVersion(entry.getKey(), entry.getValue()))
						.toList());
		// With both flags set no rule is read, and the scans are returned as stored.
		if (includeIgnored && includePendingIgnored) {
			return scanInfos;
		}
		List<IgnoreViolationRule> ignoreRules;
		// When pending-ignored violations must be kept, only active rules filter. When they must
		// be dropped, pending rules filter, plus active rules unless ignored ones are included.
		if (includePendingIgnored) {
			// Filter only by active rules, so violations ignored by pending rules stay included
			ignoreRules = getActiveIgnoreRules(jFrogXrayIndex);
		} else {
			// A mutable copy is needed because active rules may be appended below. Example:
			// includeIgnored true and includePendingIgnored false filters with pending rules only,
			// while both false filters with pending and active rules.
			ignoreRules = new ArrayList<>(jFrogXrayIndex.getIgnoreRules().stream()
					.filter(IgnoreViolationRule::isPendingApproval).toList());
			if (!includeIgnored) {
				ignoreRules.addAll(getActiveIgnoreRules(jFrogXrayIndex));
			}
		}

		// With no applicable rule the original scan results are returned, including their
		// vulnerabilities as stored.
		if (ignoreRules.isEmpty()) {
			return scanInfos;
		}
		List<BuildScanResult> filteredScanResults = new ArrayList<>();
		for (BuildScanResult scanInfo : scanInfos) {
			// A violation survives only if no collected rule matches it; builds whose violations
			// are all filtered stay in the result with an empty list.
			List<CompositionViolation> filteredViolations = scanInfo.violations().stream()
					.filter(violation ->
							ignoreRules.stream()
									.noneMatch(ignoreRule -> ignoreRule.matches(violation)))
					.toList();

			// Null vulnerabilities are replaced with an empty list in the rebuilt result, while
			// the timestamp and build are kept.
			filteredScanResults
					.add(new BuildScanResult(scanInfo.lastScanTimestamp(),
							CollectionUtils.emptyIfNull(scanInfo.vulnerabilities()), filteredViolations,
							scanInfo.build()));
		}
		return filteredScanResults;
	}

	private JfrogXrayClient getFrogClient(String accountIdentifier) throws StorageException {
		// Connectors are matched by their Account option; a connector without one compares as an
		// empty string, and the first match wins.
		Optional<ConnectorConfiguration> softwareCompositionConnector =
				getSoftwareCompositionToolConnectorsInProject().stream()
						.filter(connector ->
								StringUtils.emptyIfNull(connector.getOptionValue("Account")).equals(accountIdentifier))
						.findFirst();
		if (softwareCompositionConnector.isEmpty()) {
			throw new NotFoundException("Connector with id " + accountIdentifier + " was not found in project");
		}
		// The account name read back from the connector is the same value that matched the
		// identifier, and it is the key for the global credentials lookup.
		String accountName = softwareCompositionConnector.get().getOptionValue("Account");
		ExternalCredentials externalCredentials =
				openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(accountName);
		// A connector pointing to an account with no stored credentials is reported as 404 as
		// well.
		if (externalCredentials == null) {
			throw new NotFoundException("Account with id " + accountIdentifier + " was not found in project");
		}

		// The client is built from the stored URI and password only; a new client is created on
		// every call.
		return new JfrogXrayClient(externalCredentials.uri, externalCredentials.password);
	}

}
