/*
 * Serves a project's software-composition REST endpoints: reading builds, SBOM components and
 * violations, and creating, approving, rejecting and deleting ignore rules. Reads go through the
 * shared SoftwareCompositionSources field. A commit is first mapped to builds by
 * CommitBuildsResolver, and violations are then matched against ignore rules read from
 * CompositionExclusionRuleIndex. Rules whose source pushes to a connector are also created in or
 * deleted from Xray, using a JfrogXrayClient built from the project connector whose Account option
 * equals the rule's account identifier. Those remote calls are skipped in test or shadow mode.
 * When the project's approval option is on, new rules are stored as pending and are pushed only
 * after setIgnoreRuleState records an approval.
 */
package com.melnevo.service.software_composition;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.mail.IMailSender;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailSender;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.notifications.ViolationExclusionRejectionNotifier;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.sca.BuildDetailsWithProperties;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildScanResultWithProperties;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionIgnoreRuleFilter;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.ViolationWithProperties;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;
import com.melnevo.index.repository.sca.vulnerability_report.SbomComponent;
import com.melnevo.index.repository.sca.vulnerability_report.SbomForBuild;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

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
import org.conqat.engine.core.optional.OptionalWithException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Response;

/**
 * REST endpoint for software composition (Xray) data.
 */
@Path("api/projects/{project}/software-composition")
public class SoftwareCompositionService extends ApiBase {
	/**
	 * Receives the Xray and storage failures that the endpoints log and swallow instead of
	 * returning as errors.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by the OpenAPI descriptions of the four commit-based endpoints (sbom, violations,
	 * ignored and pending), so each explains the same commit-to-build mapping.
	 */
	private static final String BUILDS_OF_COMMIT_DESCRIPTION = "The builds of a commit are the builds mapped to the "
			+ "revision of the latest commit at or before it, for each code connector. If no code connector has such "
			+ "a commit, the given commit itself is used.";

	/**
	 * Provides access to the SCA data of this project: builds discovered by Xray
	 * and build vulnerability reports uploaded via the API.
	 */
	private final SoftwareCompositionSources sources = new SoftwareCompositionSources();

	/**
	 * Lists the builds known to the sources as-is; no ignore rules are consulted here.
	 */
	@GET
	@Path("builds")
	@Operation(summary = "Returns the known builds synced from Xray and uploaded as vulnerability reports", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildInfo> getBuilds() throws StorageException {
		return sources.getBuilds(getProjectStorageSystem());
	}

	/**
	 * Only the active ignore rules are handed to the sources, so rules still awaiting approval
	 * play no part in this listing.
	 */
	@GET
	@Path("builds/{buildName}")
	@Operation(summary = "Returns the known versions for the given build name", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildVersion> getBuildVersions(@PathParam("buildName") String buildName) throws StorageException {
		return sources.getBuildVersions(getProjectStorageSystem(), buildName, getActiveIgnoreRules());
	}

	@GET
	@Path("builds/{buildName}/{buildVersion}")
	@Operation(summary = "Returns the build details for the given build", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BuildDetailsWithProperties getBuildDetails(@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws StorageException {
		// The lookup yields the scan result and the SBOM component count for one name/version
		// pair, or null when nothing is stored for it.
		SoftwareCompositionSources.BuildDetails details = sources.getBuildDetails(getProjectStorageSystem(),
				new NameWithVersion(buildName, buildVersion));
		// A null result becomes a 404 that hints the build may simply not have been scanned yet.
		if (details == null) {
			throw new NotFoundException(
					"No scan results available for build " + buildName + " version " + buildVersion + ". "
							+ "The build may not yet have been scanned.");
		}

		BuildScanResult scanResult = details.scanResult();
		// Only active rules hide violations here; a violation matched solely by a pending rule is
		// still returned.
		List<CompositionViolation> violations = CompositionIgnoreRuleFilter.removeIgnoredViolations(scanResult,
				getActiveIgnoreRules());
		// The unfiltered scan result still supplies the timestamp, vulnerabilities and build,
		// while the filtered list replaces its violations.
		return enrichScanResult(scanResult, violations, details.componentCount());
	}

	/**
	 * Returns the stored SBOM components for one build version; no commit resolution or rule
	 * filtering applies.
	 */
	@GET
	@Path("builds/{buildName}/{buildVersion}/sbom")
	@Operation(summary = "Returns the SBOM components of the given build version", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<SbomComponent> getBuildSbom(@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws StorageException {
		return sources.getSbomComponents(getProjectStorageSystem(), new NameWithVersion(buildName, buildVersion));
	}

	@GET
	@Path("sbom")
	@Operation(summary = "Returns the SBOM components of the builds of the given commit, aggregated across builds", description = BUILDS_OF_COMMIT_DESCRIPTION, tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<SbomForBuild> getSbom(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		// The commit is resolved to distinct builds first, and the sources then return one SBOM
		// entry per build.
		return sources.getSbom(getProjectStorageSystem(), getBuildsForCommit(commit));
	}

	/**
	 * Resolves the builds of the given commit.
	 */
	private List<NameWithVersion> getBuildsForCommit(UnresolvedCommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		// A new resolver is created on each call from the sources, the project storage and a
		// configuration context built from the index layer and the global external credentials
		// index.
		CommitBuildsResolver commitBuildsResolver = new CommitBuildsResolver(sources, getProjectStorageSystem(),
				new ConfigurationInitializationContext(getIndexLayer(),
						openGlobalIndex(ExternalCredentialsIndex.class)));
		// Resolution can reach the same build through more than one code connector; distinctBuilds
		// keeps each build once, so later lookups do not return duplicates.
		return CommitBuildsResolver.distinctBuilds(commitBuildsResolver.resolve(commit));
	}

	/**
	 * Determines the build scan results for a commit.
	 */
	private List<BuildScanResult> getScanResultsForCommit(UnresolvedCommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		// Returns raw scan results for the commit's builds; each caller applies ignore rules in
		// its own way.
		return sources.getScanResultsForBuilds(getProjectStorageSystem(), getBuildsForCommit(commit));
	}

	/**
	 * Assembles the response for a single build: timestamp, vulnerabilities and build come from
	 * the scan result, the given violations are enriched through ViolationsForCommitLookup, and
	 * the SBOM count is attached.
	 */
	private BuildDetailsWithProperties enrichScanResult(BuildScanResult scanResult,
			List<CompositionViolation> violations, int sbomComponentCount) throws StorageException {
		ExternalPropertiesIndex externalPropertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);
		return new BuildDetailsWithProperties(scanResult.lastScanTimestamp(), scanResult.vulnerabilities(),
				ViolationsForCommitLookup.enrichViolationsWithProperties(violations, externalPropertiesIndex),
				scanResult.build(), sbomComponentCount);
	}

	@GET
	@Path("violations")
	@Operation(summary = "Returns the violations of each build of the given commit", description = BUILDS_OF_COMMIT_DESCRIPTION, tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<BuildScanResultWithProperties> getCompositionViolations(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("include-ignored") boolean includeIgnored,
			@QueryParam("include-pending-ignored") boolean includePendingIgnored)
			throws StorageException, ProjectConfigurationException {

		// All rules, pending ones included, are passed along with both flags, so the filter itself
		// decides which ignored and pending-ignored violations remain.
		List<BuildScanResult> scanResults = CompositionIgnoreRuleFilter.apply(
				getScanResultsForCommit(commit), getAllIgnoreRules(), includeIgnored, includePendingIgnored);

		// Get external properties for all violations
		Set<String> allViolationIds = scanResults.stream().flatMap(scanResult -> scanResult.violations().stream())
				.map(CompositionViolation::getId).collect(Collectors.toSet());

		// Properties for every violation of every build are fetched in one index call keyed by id.
		// The set also collapses ids that occur in several builds.
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		Map<String, ExternalProperties> externalPropertiesById = index.getViolationProperties(allViolationIds);

		// Build enriched results
		List<BuildScanResultWithProperties> enrichedResults = new ArrayList<>();
		// Each build is rebuilt in the original order with its violations replaced by enriched
		// ones; the timestamp, vulnerabilities and build are copied over unchanged.
		for (BuildScanResult scanResult : scanResults) {
			List<ViolationWithProperties> enrichedViolations = scanResult.violations().stream()
					.map(violation -> {
						// The due date and generic properties come from the batch map, looked up
						// by the violation's id.
						ExternalProperties externalProperties = externalPropertiesById.get(violation.getId());
						return new ViolationWithProperties(violation, externalProperties.dueDate(),
								externalProperties.genericProperties());
					})
					.toList();

			enrichedResults.add(new BuildScanResultWithProperties(
					scanResult.lastScanTimestamp(), scanResult.vulnerabilities(), enrichedViolations, scanResult.build()
			));
		}

		return enrichedResults;
	}

	@GET
	@Path("violations/ignored")
	@Operation(summary = "Returns the ignored violations", description = "Returns the ignored violations of the given "
			+ "build. Without a build, returns those of the builds of the given commit. " + BUILDS_OF_COMMIT_DESCRIPTION, tags = {
					"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ViolationWithIgnoreRule> getIgnoredCompositionViolations(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("build-name") @Nullable String buildNameToFilterFor,
			@QueryParam("build-version") @Nullable String buildVersionToFilterFor)
			throws StorageException, ProjectConfigurationException {

		// Only active rules are candidates, so a violation matched solely by a pending rule is not
		// listed here; the pending endpoint serves those.
		return getViolationsMatchedByRules(commit, buildNameToFilterFor, buildVersionToFilterFor, getActiveIgnoreRules());
	}

	/**
	 * Filters the given {@code violations} so that they have an ignore rule in the
	 * given list that is matching to them.
	 */
	private static List<CompositionViolation> violationsMatchingAtLeastOneRule(List<CompositionViolation> violations,
			List<IgnoreViolationRule> ignoreRules) {
		// Keeps the input order of the violations; with an empty rule list the result is empty.
		return violations.stream()
				.filter(violation -> firstMatchingRule(violation, ignoreRules).isPresent())
				.toList();
	}

	/**
	 * Rule order decides which rule is reported when several match; an empty list yields an empty
	 * Optional.
	 */
	public static Optional<IgnoreViolationRule> firstMatchingRule(CompositionViolation violation,
			List<IgnoreViolationRule> ignoreRules) {
		// findFirst stops evaluating matches as soon as one rule accepts the violation.
		return ignoreRules.stream().filter(ignoreRule -> ignoreRule.matches(violation)).findFirst();
	}

	/**
	 * Returns the violations matched by the given rules in a present and optionally
	 * filtered build.
	 */
	private List<ViolationWithIgnoreRule> getViolationsMatchedByRules(UnresolvedCommitDescriptor commit,
																	  @Nullable String buildNameToFilterFor,
																	  @Nullable String buildVersionToFilterFor,
																	  List<IgnoreViolationRule> candidateRules)
			throws StorageException, ProjectConfigurationException {
		// Opened once and reused to enrich every violation of this request.
		ExternalPropertiesIndex externalPropertiesIndex = openProjectIndex(ExternalPropertiesIndex.class, null);

		// Enrichment happens before matching, so each returned pair already carries the
		// violation's due date and properties.
		List<ViolationWithProperties> violations = ViolationsForCommitLookup.enrichViolationsWithProperties(getViolations(commit, buildNameToFilterFor, buildVersionToFilterFor), externalPropertiesIndex);

		List<ViolationWithIgnoreRule> result = new ArrayList<>();

		// A violation with no matching candidate is dropped. A kept violation is paired with its
		// first matching rule only, so it appears once even when several rules match.
		for (ViolationWithProperties violation : violations) {
			firstMatchingRule(violation.violation(), candidateRules).ifPresent(ignoreRule -> result.add(new ViolationWithIgnoreRule(violation, ignoreRule)));
		}

		return result;
	}

	@GET
	@Path("violations/ignored/pending")
	@Operation(summary = "Returns the pending ignored violations", description = "Returns the violations of the given "
			+ "build whose ignore rule awaits approval. Without a build, returns those of the builds of the given "
			+ "commit. " + BUILDS_OF_COMMIT_DESCRIPTION, tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ViolationWithIgnoreRule> getPendingIgnoredViolations(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("build-name") @Nullable String buildNameToFilterFor,
			@QueryParam("build-version") @Nullable String buildVersionToFilterFor)
			throws StorageException, ProjectConfigurationException {

		// Candidates are reduced to pending rules only. A violation matched by both an active and
		// a pending rule therefore appears here, paired with the pending one.
		return getViolationsMatchedByRules(commit, buildNameToFilterFor, buildVersionToFilterFor, pendingRules(getAllIgnoreRules()));
	}

	private static List<IgnoreViolationRule> pendingRules(List<IgnoreViolationRule> ignoreRules) {
		// Preserves the index order of the rules, which in turn decides firstMatchingRule's pick.
		return ignoreRules.stream().filter(IgnoreViolationRule::isPendingApproval).toList();
	}

	@GET
	@Path("violations/for-ignore-rule/{ignoreRuleId}")
	@Operation(summary = "Returns the violations affected by the given Ignore Rule (Id), based on the latest builds", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CompositionViolation> getViolationsForIgnoreRule(
			@PathParam("ignoreRuleId") String ignoreRuleId) throws StorageException {
		// The rule is loaded whatever its approval state, so pending and rejected rules can be
		// previewed too.
		IgnoreViolationRule ignoreRule = findIgnoreRule(ignoreRuleId);
		if (ignoreRule == null) {
			// Unlike getIgnoreRule, an unknown id here is reported as a 404.
			throw new NotFoundException("No such Ignore Rule with id " + ignoreRuleId);
		}

		// Uses the latest scan result the sources hold for each build rather than the builds of a
		// commit, and no other rule filters it.
		List<CompositionViolation> latestViolations = sources.getLatestScanResults(getProjectStorageSystem())
				.stream()
				.flatMap(scanResult -> scanResult.violations().stream())
				.toList();

		// Wrapping the single rule in a list reuses the matcher, so the result is exactly the
		// violations this one rule matches.
		return violationsMatchingAtLeastOneRule(latestViolations, List.of(ignoreRule));
	}

	/**
	 * Returns the violations of the given build, or, without a build, of the builds
	 * of the given commit.
	 */
	private List<CompositionViolation> getViolations(UnresolvedCommitDescriptor commit,
													 @Nullable String buildNameToFilterFor,
													 @Nullable String buildVersionToFilterFor)
			throws StorageException, ProjectConfigurationException {
		// The build filter applies only when both name and version are given. With just one of
		// them, that parameter is ignored and the commit's builds are used instead.
		if (buildNameToFilterFor != null && buildVersionToFilterFor != null) {
			return sources.getViolationsForBuild(getProjectStorageSystem(),
					new NameWithVersion(buildNameToFilterFor, buildVersionToFilterFor));
		}
		// Flattens the violations of all resolved builds into one list, keeping duplicates that
		// several builds share.
		return getScanResultsForCommit(commit).stream()
				.flatMap(scanResult -> scanResult.violations().stream())
				.toList();
	}

	@GET
	@Path("has-content")
	@Operation(summary = "Returns whether the project has any software composition content to display: an SCA "
			+ "connector or at least one uploaded vulnerability report.", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean hasSoftwareCompositionContent() throws StorageException {
		// True when the project has an SCA connector or at least one uploaded report, as the
		// sources determine.
		return sources.hasContent(getProjectStorageSystem());
	}

	@GET
	@Path("imported-rule-deletion-enabled")
	@Operation(summary = "Returns whether deletion of imported ignore rules is enabled for any connector", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean getImportedRuleDeletionEnabled() throws StorageException {
		// Boolean.parseBoolean accepts only "true" in any letter case: "TRUE" enables deletion,
		// while "yes", empty or a missing option count as false. One enabling connector is enough.
		return getSoftwareCompositionToolConnectorsInProject().stream().anyMatch(config -> {
			var enableImportedRuleDeletion = config.getOptionValue("Enable Deletion of Imported Exclusion Rules");
			return Boolean.parseBoolean(enableImportedRuleDeletion);
		});
	}

	private @NonNull List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject()
			throws StorageException {
		// Read from project storage on every call, so option changes take effect without any
		// caching in this class.
		return ConnectorUtils.getSoftwareCompositionToolConnectorsInProject(getProjectStorageSystem());
	}

	/**
	 * Reads the ignore rules from the TS Index
	 */
	private List<IgnoreViolationRule> getAllIgnoreRules() throws StorageException {
		// Returns rules in every approval state; callers narrow them down to active or pending
		// ones.
		return openProjectIndex(CompositionExclusionRuleIndex.class, null).getExclusionRules();
	}

	/**
	 * Reads the active ignore rules from the TS Index. Rules in "Pending" state are
	 * not included.
	 */
	private List<IgnoreViolationRule> getActiveIgnoreRules() throws StorageException {
		// Used wherever pending rules must not hide violations yet.
		return CompositionIgnoreRuleFilter.filterActiveRules(getAllIgnoreRules());
	}

	@GET
	@Path("builds-for-revisions")
	@Operation(summary = "Returns the build(s) found for the given revisions (e.g. a Git commit hash)", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SetMap<String, NameWithVersion> getBuildsForRevisions(
			@QueryParam("revision") List<String> revisions) throws StorageException {
		// Each repeated revision query parameter becomes a key in the returned map, mapped to the
		// set of builds found for it.
		return sources.getBuildsForRevisions(getProjectStorageSystem(), revisions);
	}

	@GET
	@Path("builds/{buildName}/{buildVersion}/commit")
	@Operation(summary = "Get commits for a build name and version", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitsForBuild getCommitsForBuild(@PathParam("buildName") String buildName,
											  @PathParam("buildVersion") String buildVersion)
			throws StorageException {
		// The sources supply the raw revision strings recorded for this build version.
		List<String> commitHashes = getRevisionsForBuild(buildName, buildVersion);

		// Only the first entry is checked for null; an empty list or a null first hash returns two
		// empty lists without opening any index.
		if (commitHashes.isEmpty() || commitHashes.getFirst() == null) {
			return new CommitsForBuild(Collections.emptyList(), Collections.emptyList());
		}

		// The raw commit hashes -> from these, get the log entries -> convert to RepositoryLogEntryAggregates
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// A set, so a commit reached through more than one hash is queried only once. Only the
		// first list of each lookup result is used.
		Set<CommitDescriptor> commits = new HashSet<>();
		for (String commitHash : commitHashes) {
			commits.addAll(index.getKnownRepositoryCommits(commitHash).getFirstList());
		}
		List<RepositoryLogEntryAggregate> repositoryLogEntries = new ArrayList<>();
		// The log index is opened only when at least one known commit was found; otherwise the log
		// entries stay empty while the raw hashes are still returned.
		if (!commits.isEmpty()) {
			RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
			// Null entries are dropped, so commits without a log entry are simply missing. The
			// order follows the set's iteration, not the order of the hashes.
			repositoryLogEntries = repositoryLogIndex.getEntries(commits.stream().toList()).stream().filter(Objects::nonNull).toList();
		}

		// Raw hashes are returned even when none resolved to a log entry, so clients can still
		// show them.
		return new CommitsForBuild(repositoryLogEntries, commitHashes);
	}


	/**
	 * Response of getCommitsForBuild. The explicit annotated accessors make Jackson serialize both
	 * lists under their component names.
	 */
	public record CommitsForBuild(@JsonProperty List<RepositoryLogEntryAggregate> logEntries,
								  @JsonProperty List<String> rawCommitHashes) {
		@JsonProperty
		public List<RepositoryLogEntryAggregate> logEntries() {
			return logEntries;
		}

		@JsonProperty
		public List<String> rawCommitHashes() {
			return rawCommitHashes;
		}
	}

	/**
	 * Thin wrapper building the name/version key for the sources call.
	 */
	private List<String> getRevisionsForBuild(String buildName, String buildVersion) throws StorageException {
		return sources.getRevisionsForBuild(getProjectStorageSystem(), new NameWithVersion(buildName, buildVersion));
	}

	@GET
	@Path("ignore-rules")
	@Operation(summary = "Returns the Ignore Rules for violations (incl. rules pending approval, if approval is turned on in the project options)", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<IgnoreViolationRule> getIgnoreRules() throws StorageException {
		// Includes rules pending approval, exactly as stored.
		return getAllIgnoreRules();
	}

	@GET
	@Path("ignore-rules/{ruleId}")
	@Operation(summary = "Gets the Ignore Rule for the given rule ID", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IgnoreViolationRule getIgnoreRule(@PathParam("ruleId") String ruleId) throws StorageException {
		// An unknown id yields a null result rather than a 404.
		return findIgnoreRule(ruleId);
	}

	@DELETE
	@Path("ignore-rules/{ruleId}")
	@Operation(summary = "Deletes the Ignore Rule for the given rule ID", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteIgnoreRule(@PathParam("ruleId") String ruleId) throws StorageException {
		// An unknown id is logged and otherwise ignored, so repeating a delete does not fail.
		IgnoreViolationRule ignoreRule = findIgnoreRule(ruleId);
		if (ignoreRule == null) {
			LOGGER.warn("Received invalid Ignore rule ID for deletion, ignoring: {}", ruleId);
			return;
		}
		// Decided by the source of the request stored in the rule, not by any current connector
		// setting.
		boolean pushesToConnector = pushesToConnector(ignoreRule);
		// Imported rules of a pushing source may be deleted only when the matching connector
		// enables the option. Otherwise a 400 is thrown before anything is removed.
		if (pushesToConnector && ignoreRule.isImportedFromXray() && !isDeletionOfImportedIgnoreRulesEnabled(
				ignoreRule.tsAccountIdentifier())) {
			throw new BadRequestException(
					"Deletion of imported ignore rules is disabled. Enable the 'Enable Deletion of Imported Exclusion Rules' connector option to allow deletion.");
		}

		// The local rule is deleted first. Xray deletion failures are only logged, so the rule can
		// remain in Xray while it is gone from Melnevo.
		openProjectIndex(CompositionExclusionRuleIndex.class, null).deleteExclusionRules(List.of(ruleId));
		// Only rules that both come from a pushing source and were imported are removed remotely;
		// all others are deleted locally only.
		if (pushesToConnector && ignoreRule.isImportedFromXray()) {
			deleteIgnoreRuleFromXray(ignoreRule);
		}
	}

	@DELETE
	@Path("builds/{buildName}/{buildVersion}")
	@Operation(summary = "Deletes the given build version from Melnevo", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteBuildVersion(@PathParam("buildName") String buildName,
			@PathParam("buildVersion") String buildVersion) throws StorageException {
		// Removes one name/version pair through the sources; ignore rules are left untouched.
		sources.deleteBuildVersion(getProjectStorageSystem(), new NameWithVersion(buildName, buildVersion));
	}

	@DELETE
	@Path("builds/{buildName}")
	@Operation(summary = "Deletes all versions for the given build from Melnevo", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void deleteBuild(@PathParam("buildName") String buildName) throws StorageException {
		// Removes every version stored under the name through the sources.
		sources.deleteBuild(getProjectStorageSystem(), buildName);
	}

	private void deleteIgnoreRuleFromXray(IgnoreViolationRule ignoreRule) {
		// In test or shadow mode nothing is sent, yet the local deletion has already happened.
		if (isInShadowModeOrTestMode()) {
			return;
		}
		try {
			// An empty derived project key is turned into null before it reaches the client call.
			String projectKey = StringUtils.nullIfEmpty(
					JfrogXrayClient.determineXrayApiProjectKey(ignoreRule.xrayProjectKey()));
			// getFrogClient throws NotFoundException when no connector or credentials match the
			// account; the catch below logs that like any other failure.
			Response<ResponseBody> xrayResponse = getFrogClient(ignoreRule.tsAccountIdentifier()).getClient()
					.deleteIgnoreRule(ignoreRule.xrayRuleId(), projectKey).execute();
			// A non-success status is turned into a StorageException so it shares the same logging
			// path as I/O errors.
			if (!xrayResponse.isSuccessful()) {
				throw new StorageException("Could not delete Ignore Rule, status: " + xrayResponse);
			}
		} catch (StorageException | IOException | NotFoundException e) {
			LOGGER.error("Failed to delete Ignore rule {}: {}", ignoreRule.xrayRuleId(), e.getMessage(), e);
		}
	}

	private boolean isInShadowModeOrTestMode() {
		// The || short-circuits, so the shadow-mode option is not read from storage while test
		// mode is on.
		return EFeatureToggle.ENABLE_TEST_MODE.isEnabled() || isInShadowMode();
	}

	private boolean isInShadowMode() {
		try {
			// Read from global storage on each call; callers cache nothing.
			return ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem());
		} catch (StorageException e) {
			// Assume shadow mode is enabled when the setting cannot be read
			LOGGER.error("Failed to determine if shadow mode is enabled", e);
			return true;
		}
	}

	private boolean isDeletionOfImportedIgnoreRulesEnabled(String accountIdentifier) {
		try {
			// Connectors are matched on their Account option. A missing option compares as an
			// empty string, and only the first match counts.
			var connector = getSoftwareCompositionToolConnectorsInProject().stream().filter(
					config -> StringUtils.emptyIfNull(config.getOptionValue("Account")).equals(accountIdentifier))
					.findFirst();
			if (connector.isEmpty()) {
				LOGGER.warn("No connector found for account identifier {}", accountIdentifier);
				// No matching connector means deletion stays disabled, so deleteIgnoreRule rejects
				// imported rules of that account.
				return false;
			}
			var enableImportedRuleDeletion = connector.get().getOptionValue("Enable Deletion of Imported Exclusion Rules");
			return Boolean.parseBoolean(enableImportedRuleDeletion);
		} catch (StorageException e) {
			LOGGER.error("Failed to determine if deletion of imported ignore rules is enabled", e);
			// A storage failure also counts as disabled, so imported rules are never removed
			// because a read failed.
			return false;
		}
	}


	@POST
	@Path("violations/ignore")
	@Operation(summary = "Creates a Ignore Rule for Violations, both in Xray (if possible) and Melnevo. Returns a list of warnings that occurred during creation.", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.EXCLUDE_RED_FINDINGS)
	public List<String> ignoreViolation(@RequestBody IgnoreViolationRequest ignoreRequest) throws StorageException {
		// The project option decides whether the new rule starts as pending or as an active
		// exclusion.
		boolean useApprovalWorkFlow = readApprovalOption().shouldUseApprovalWorkFlowForCompositionViolations();
		FindingBlacklistEvent.EExtendedBlacklistChangeType approvalType = useApprovalWorkFlow
				? FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION
				: FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION;

		// Sources that do not push to a connector skip Xray entirely: the rule is stored without
		// an Xray id and no warnings are returned.
		if (!ignoreRequest.source().pushesToConnector()) {
			try {
				storeIgnoreRule(buildIgnoreRule(ignoreRequest, null, approvalType));
			} catch (StorageException e) {
				// Storage failures are surfaced as HTTP 500 with the cause attached.
				throw new InternalServerErrorException(
						"Unexpected error storing ignored violation: " + e.getMessage(), e);
			}
			return Collections.emptyList();
		}
		List<String> warnings = new ArrayList<>();
		// Resolved before the approval check, so an unknown account yields a 404 even when the
		// approval workflow would defer the push.
		JfrogXrayClient client = getFrogClient(ignoreRequest.tsAccountIdentifier());
		String xrayIdOfCreatedRule = null;
		// With approval on, nothing is pushed now; approvePendingIgnoreRule pushes once the rule
		// is approved.
		if (!useApprovalWorkFlow) {
			XrayIgnoreRulePushResult xrayPushResult = pushIgnoreRuleToXrayUnlessInTestMode(ignoreRequest, client);
			// Warnings from a failed push go back to the caller, and the Xray id may be null; the
			// local rule is stored regardless.
			warnings = xrayPushResult.warnings();
			xrayIdOfCreatedRule = xrayPushResult.xrayIdOfCreatedRule();
		}
		// The Melnevo rule is stored after the Xray push, so it can record the Xray id. If
		// storing fails, the rule may already exist in Xray.
		try {
			storeIgnoreRule(buildIgnoreRule(ignoreRequest, xrayIdOfCreatedRule, approvalType));
		} catch (StorageException e) {
			throw new InternalServerErrorException("Unexpected error storing ignored violation: " + e.getMessage(),
					e);
		}
		return warnings;
	}

	private IgnoreViolationRule buildIgnoreRule(IgnoreViolationRequest ignoreRequest, @Nullable String xrayIdOfCreatedRule,
			FindingBlacklistEvent.EExtendedBlacklistChangeType approvalType) {
		// Each call creates a fresh random UUID as the rule id. The creator is the current user,
		// and the creation time is a Date.toString string in the server's default time zone.
		// Approver, notes and timestamp stay null until a state change.
		return new IgnoreViolationRule(getUser().getUsername(),
				UUID.randomUUID().toString(), Date.from(Instant.now()).toString(),
				ignoreRequest.notes(), null, ignoreRequest, xrayIdOfCreatedRule,
				ignoreRequest.externalProjectKey(), ignoreRequest.tsAccountIdentifier(),
				new IgnoreRuleApprovalState(approvalType, null, null, null));
	}


	private void storeIgnoreRule(IgnoreViolationRule ignoreRule) throws StorageException {
		// Also used to store updated copies of existing rules after approval, rejection or when an
		// Xray id is added.
		openProjectIndex(CompositionExclusionRuleIndex.class, null).storeExclusionRules(List.of(ignoreRule));
	}

	private @Nullable IgnoreViolationRule findIgnoreRule(String ruleId) throws StorageException {
		// Returns null for an unknown id; each caller decides whether that is a 404, a warning or
		// a null response.
		return openProjectIndex(CompositionExclusionRuleIndex.class, null).getExclusionRule(ruleId);
	}

	private static boolean pushesToConnector(IgnoreViolationRule ignoreRule) {
		// Reads the source from the original request kept inside the rule.
		return ignoreRule.ignoreFilters().source().pushesToConnector();
	}

	private FindingExclusionApprovalOption readApprovalOption() throws StorageException {
		// Read fresh from project options on each call, so option changes apply to the next
		// request.
		return FindingExclusionApprovalOption.getInstance(openProjectIndex(ProjectOptionIndex.class, null));
	}

	@POST
	@Path("ignore-rules/{ignoreRuleId}/approve")
	@Operation(summary = "Approves or rejects a Ignore Rule that has a pending approval state", tags = {
			"Software Composition" })
	@RequiresProjectPermission(EProjectPermission.APPROVE_VIOLATION_EXCLUSION)
	public XrayIgnoreRulePushResult approvePendingIgnoreRule(@PathParam("ignoreRuleId") String ignoreRuleId,
			@QueryParam("comment") @Nullable String approvalComment) throws StorageException {
		// Runs before any state change, so a rejected empty rationale leaves the rule untouched.
		checkNonEmptyRationale(approvalComment);

		// The approval is validated and stored before the push. If the push fails, the rule stays
		// approved without an Xray id, and only warnings are returned.
		IgnoreViolationRule updatedRule = setIgnoreRuleState(ignoreRuleId,
				FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL, approvalComment);

		// Local-only rules need no remote push, so an empty result is returned.
		if (!pushesToConnector(updatedRule)) {
			return new XrayIgnoreRulePushResult(null, Collections.emptyList());
		}
		// The push is built from the request filters stored with the rule, including its account
		// identifier.
		XrayIgnoreRulePushResult xrayPushResult = pushIgnoreRuleToXrayUnlessInTestMode(
				updatedRule.ignoreFilters(),
				getFrogClient(updatedRule.ignoreFilters().tsAccountIdentifier()));
		// The rule is stored a second time only when Xray reported an id, so that the id can be
		// used for later remote deletion.
		if (xrayPushResult.xrayIdOfCreatedRule() != null) {
			storeIgnoreRule(updatedRule.withXrayRuleId(xrayPushResult.xrayIdOfCreatedRule()));
		}
		return xrayPushResult;

	}

	@POST
	@Path("ignore-rules/{ignoreRuleId}/reject")
	@Operation(summary = "Rejects a Ignore Rule that has a pending approval state", tags = { "Software Composition" })
	@RequiresProjectPermission(EProjectPermission.APPROVE_VIOLATION_EXCLUSION)
	public void rejectPendingIgnoreRule(@PathParam("ignoreRuleId") String ignoreRuleId,
			@QueryParam("comment") @Nullable String rejectionComment) throws StorageException {
		// Rejection also requires a rationale when the server option demands one.
		checkNonEmptyRationale(rejectionComment);

		// Rejections go through the same self-approval and pending checks as approvals.
		IgnoreViolationRule updatedRule = setIgnoreRuleState(ignoreRuleId,
				FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION, rejectionComment);

		// Mail is suppressed in shadow mode only; test mode alone still sends.
		if (!isInShadowMode()) {
			sendRejectionNotification(updatedRule);
		}
	}

	private void sendRejectionNotification(IgnoreViolationRule updatedRule) throws StorageException {
		try {
			// Only MailException is caught below; storage errors propagate to the rejection
			// request.
			GlobalStorageSystem globalStorage = getGlobalStorageSystem();
			ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
			MailNotificationOption mailOptions = MailSender.getNotificationOption(serverOptionIndex);
			// Mail disabled server-wide ends the method before any project option is read.
			if (!mailOptions.isMailsActivated) {
				return;
			}

			ProjectOptionIndex projectOptionIndex = getProjectStorageSystem().openProjectIndex(ProjectOptionIndex.class, null);
			// The project can switch off these notifications independently of the server setting.
			if (FindingExclusionApprovalOption.getInstance(projectOptionIndex).shouldSuppressMailNotifications()) {
				return;
			}

			IMailSender mailSender = MailSender.createMailSender(globalStorage);
			UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorage);
			ProjectInfo projectInfo = globalStorage.openGlobalIndex(ProjectIndex.class).resolveProject(getInternalProjectId());

			// The permission cache comes from the global cache provider and is passed to the
			// notifier.
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getIndexLayer().getStorageCacheProvider()
					.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);

			// The notifier checks its own conditions before sending, using the project name and
			// the server's public id.
			new ViolationExclusionRejectionNotifier(mailSender, userAliasLookup, globalStorage,
					serviceInfo.getPrimaryPublicId(), projectInfo.getName(), permissionCacheAccess)
					.checkConditionsAndNotify(updatedRule);
		} catch (MailSender.MailException e) {
			LOGGER.error("Failed to send violation exclusion rejection email for rule {}: {}", updatedRule.id(),
					e.getMessage(), e);
		}
	}

	private void checkNonEmptyRationale(String rationale) {
		try {
			// Only enforced when the server's blacklisting option disables empty rationales.
			// Otherwise an empty comment is accepted.
			if (StringUtils.isEmpty(rationale) && BlacklistingOption.getBlacklistingOption(openGlobalIndex(ServerOptionIndex.class)).disableEmptyRationale) {
				throw new BadRequestException("Non-empty rationale is required!");
			}
		} catch (StorageException e) {
			// A storage failure skips the check, so the request proceeds even with an empty
			// rationale.
			LOGGER.error("Error while trying to check if rationale is empty, skipping check", e);
		}
	}

	/**
	 * Transitions the ignore rule to the given state. Self-(de)activation while
	 * the project option is disabled is not permitted.
	 */
	private IgnoreViolationRule setIgnoreRuleState(String ignoreRuleId, FindingBlacklistEvent.EExtendedBlacklistChangeType newState,
			@Nullable String approveOrDenyNotes) throws StorageException {
		IgnoreViolationRule rule = findIgnoreRule(ignoreRuleId);
		if (rule == null) {
			// Approve and reject both answer 404 for an unknown rule.
			throw new NotFoundException("No Ignore Rule with id " + ignoreRuleId + " was found.");
		}
		// Only approval and rejection are validated here; any other state is stored without
		// checks.
		if (newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL || newState == FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION) {
			// The self-approval check runs before the pending check, so a creator acting on a rule
			// that is not pending gets the self-approval error first.
			if (getUser().getUsername().equals(rule.tsCreatorUser()) && !readApprovalOption().isAllowSelfApproval()) {
				throw new BadRequestException("User " + rule.tsCreatorUser()
						+ " is not allowed to approve/reject their own ignore rule (self approval/rejection can be enabled in the project options).");
			}
			// Prevents approving or rejecting a rule that has already been decided or was never
			// pending.
			if (!rule.isPendingApproval()) {
				throw new BadRequestException("Ignore Rule with id " + ignoreRuleId + " is not pending approval.");
			}
		}
		// The new state records the acting user, the notes and the current time in milliseconds;
		// this updated rule is both stored and returned.
		IgnoreViolationRule updatedRule = rule
				.with(new IgnoreRuleApprovalState(newState, getUser().getUsername(), approveOrDenyNotes,
						DateTimeUtils.millisNow()));
		storeIgnoreRule(updatedRule);
		return updatedRule;
	}

	private XrayIgnoreRulePushResult pushIgnoreRuleToXrayUnlessInTestMode(IgnoreViolationRequest ignoreRequest,
			JfrogXrayClient client) {
		// In test or shadow mode no request is sent; the result carries no id and a single "Test
		// Mode" warning.
		if (isInShadowModeOrTestMode()) {
			// mock result
			return new XrayIgnoreRulePushResult(null, List.of("Test Mode"));
		}

		String xrayIdOfCreatedRule = null;
		List<String> warnings = new ArrayList<>();
		// Only IOException is caught here. A non-successful HTTP status becomes a warning instead
		// of an exception, so the Melnevo rule is still stored.
		try {
			JfrogXrayClient.IgnoreRuleRequest xrayRequestBody = JfrogXrayClient.IgnoreRuleRequest.forTsRequest(
					ignoreRequest);
			// The rule's external project key is mapped to the API key, and an empty key is passed
			// as null.
			String projectKey = StringUtils.nullIfEmpty(
					JfrogXrayClient.determineXrayApiProjectKey(ignoreRequest.externalProjectKey()));

			Response<ResponseBody> response = client.getClient().createIgnoreRule(xrayRequestBody, projectKey).execute();

			// The id is parsed from the HTTP status message, not the body. For the message
			// "successfully added ignore rule with id: abc123", split(":")[1] is " abc123",
			// trimmed to "abc123".
			if (response.isSuccessful()) {
				String responseText = response.message();
				// Any other success message leaves the id null and adds no warning.
				if (responseText.startsWith("successfully added ignore rule with id:")) {
					xrayIdOfCreatedRule = responseText.split(":")[1].trim();
				}
			} else {
				// The status code and message are logged and also returned as a warning to the
				// caller.
				String message = "Error while creating Ignore Rule in Xray: " + response.code() + ": " + response.message();
				LOGGER.error(message);

				warnings.add(message);
			}
		} catch (IOException e) {

			// I/O failures become a warning only; they are not logged, unlike status errors.
			String error = e.getMessage();

			String message = "Request error while creating Ignore Rule in Xray: " + error;

			warnings.add(message);
		}
		return new XrayIgnoreRulePushResult(xrayIdOfCreatedRule, warnings);
	}

	/**
	 * Result of a push, also returned by the approve endpoint. The id is null when nothing was
	 * created remotely.
	 */
	public record XrayIgnoreRulePushResult(@JsonProperty @Nullable String xrayIdOfCreatedRule, @JsonProperty List<String> warnings) {
		@JsonProperty
		public @Nullable String xrayIdOfCreatedRule() { return xrayIdOfCreatedRule; }

		@JsonProperty
		public List<String> warnings() { return warnings; }
	}

	private JfrogXrayClient getFrogClient(String accountIdentifier) throws StorageException {
		// The connector is picked by comparing its Account option with the identifier; a missing
		// option compares as empty, and only the first match is used.
		Optional<ConnectorConfiguration> softwareCompositionConnector = getSoftwareCompositionToolConnectorsInProject()
				.stream().filter(
						connector -> StringUtils.emptyIfNull(connector.getOptionValue("Account")).equals(accountIdentifier))
				.findFirst();

		if (softwareCompositionConnector.isEmpty()) {
			// Missing connectors are reported as 404 because callers pass the identifier stored on
			// a rule or request.
			throw new NotFoundException("Connector with id " + accountIdentifier + " was not found in project");
		}

		// The matched connector's Account value is looked up in the global credentials index; no
		// credentials for it also yields a 404.
		ExternalCredentials externalAccount = OptionalWithException.ofNullable(softwareCompositionConnector.get().getOptionValue("Account"))
				.flatMap(account -> Optional.ofNullable(openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(account)))
				.orElseThrow(() -> new NotFoundException("Account with id " + accountIdentifier + " was not found in project"));
		// The client is built from the stored credentials' URI and password.
		return new JfrogXrayClient(externalAccount.uri, externalAccount.password);
	}

}
