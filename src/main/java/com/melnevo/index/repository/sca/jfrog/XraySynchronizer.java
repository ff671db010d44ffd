package com.melnevo.index.repository.sca.jfrog;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionIgnoreRuleFilter;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.IXrayApi;
import com.melnevo.index.repository.sca.vulnerability_report.SbomComponent;

/**
 * Reads the builds of the JFrog platform of an account into the project's {@link JFrogXrayIndex}: each run of each
 * build with the VCS revisions and dependencies of its build info and the violations that Xray reports for it (one
 * violation per infected component, with the id {@code <issue id>|<component>}). Deleted build versions stay deleted.
 */
public class XraySynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Trigger parameter with the name of the credentials of the account. */
	public static final String ACCOUNT_PARAMETER = "xray-account";

	/** The format of the start times of builds. */
	private static final DateTimeFormatter BUILD_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** The type of violations caused by vulnerabilities. */
	private static final String SECURITY_TYPE = "security";

	@StepParameter(ACCOUNT_PARAMETER)
	private String accountName;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex credentialsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private JFrogXrayIndex xrayIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompositionExclusionRuleIndex ruleIndex;

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws Exception {
		// An unknown account fails the whole run instead of storing nothing, so a removed
		// credential shows up as an error of the step.
		ExternalCredentials credentials = credentialsIndex.getExternalCredentials(accountName);
		if (credentials == null) {
			throw new IllegalStateException("The account " + accountName + " of the JFrog Xray connector is unknown");
		}
		IXrayApi api = new JfrogXrayClient(credentials.uri, credentials.password).getClient();
		int stored = 0;
		for (JsonNode build : api.getBuilds().path("builds")) {
			// The build URI starts with a slash, which is cut off: "/app" gives the name "app".
			// The run number at 126 is derived the same way.
			String name = build.path("uri").asText().substring(1);
			for (JsonNode run : api.getBuildRuns(name).path("buildsNumbers")) {
				// Only runs that the index accepts are counted; deleted build versions are
				// refused, so the count can be below the number of runs read.
				if (synchronizeRun(api, name, run.path("uri").asText().substring(1))) {
					stored++;
				}
			}
		}
		LOGGER.debug("Stored {} build versions of account {}", stored, accountName);
		return List.of();
	}

	/** Stores the build run with its violations unless it was deleted; returns whether it was stored. */
	private boolean synchronizeRun(IXrayApi api, String name, String number) throws Exception {
		JsonNode buildInfo = api.getBuildInfo(name, number).path("buildInfo");
		List<String> revisions = new ArrayList<>();
		// Each VCS entry adds one revision, so a build from several repositories maps to all of
		// their revisions.
		buildInfo.path("vcs").forEach(vcs -> revisions.add(vcs.path("revision").asText()));
		List<SbomComponent> components = new ArrayList<>();
		for (JsonNode module : buildInfo.path("modules")) {
			module.path("dependencies").forEach(dependency -> components.add(SbomComponent.fromId(dependency.path("id").asText())));
		}
		// The request filters the violations to exactly this build name and number.
		JsonNode violations = api.getViolations(Map.of("filters",
				Map.of("resources", Map.of("builds", List.of(Map.of("name", name, "number", number))))));
		List<CompositionViolation> compositionViolations = new ArrayList<>();
		Map<String, CompositionVulnerability> vulnerabilities = new LinkedHashMap<>();
		for (JsonNode violation : violations.path("violations")) {
			String issueId = violation.path("issue_id").asText();
			String type = violation.path("type").asText();
			String severity = violation.path("severity").asText();
			// Only security violations yield vulnerabilities. The first violation of an issue id
			// fixes its severity and description.
			if (SECURITY_TYPE.equalsIgnoreCase(type)) {
				vulnerabilities.putIfAbsent(issueId,
						new CompositionVulnerability(issueId, severity, violation.path("description").asText()));
			}
			// Each infected component gives its own violation, with the id "issue|component". A
			// violation without infected components adds none, though its vulnerability is still
			// kept.
			for (JsonNode component : violation.path("infected_components")) {
				compositionViolations.add(new CompositionViolation(issueId + "|" + component.asText(), type,
						component.asText(), issueId, severity));
			}
		}
		// Xray leaves out ignored issues: the stored violations that an active ignore rule matches stay, with their
		// vulnerabilities
		List<IgnoreViolationRule> rules = CompositionIgnoreRuleFilter.filterActiveRules(ruleIndex.getExclusionRules());
		// A stored violation is added back only if Xray did not report one with the same id again,
		// so no id appears twice.
		for (BuildScanResult stored : xrayIndex.getScanResultsForBuilds(List.of(new NameWithVersion(name, number)))) {
			stored.violations().stream().filter(violation -> rules.stream().anyMatch(rule -> rule.matches(violation))
					&& compositionViolations.stream().noneMatch(other -> other.getId().equals(violation.getId())))
					.forEach(compositionViolations::add);
			// This runs after the kept violations were added, so their vulnerabilities survive.
			// Stored vulnerabilities that no violation refers to are dropped.
			stored.vulnerabilities().stream().filter(vulnerability -> compositionViolations.stream()
					.anyMatch(violation -> vulnerability.id().equals(violation.getVulnerabilityId())))
					.forEach(vulnerability -> vulnerabilities.putIfAbsent(vulnerability.id(), vulnerability));
		}
		// The pattern needs milliseconds and an offset without a colon. A missing or differently
		// formatted start time throws, which ends the run for all later builds.
		long started = OffsetDateTime.parse(buildInfo.path("started").asText(), BUILD_TIME_FORMAT).toInstant()
				.toEpochMilli();
		return xrayIndex.storeBuild(new BuildScanResult(started, new ArrayList<>(vulnerabilities.values()),
				compositionViolations, new NameWithVersion(name, number)), revisions, components);
	}
}
