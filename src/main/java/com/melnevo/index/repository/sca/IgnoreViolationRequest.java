package com.melnevo.index.repository.sca;

import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A request to ignore violations: the filters that the violations match (an empty filter matches any value, but at
 * least one must be given) and where the rule goes.
 *
 * @param notes               why the violations are ignored
 * @param vulnerabilities     the ids of the vulnerabilities (e.g. CVEs or Xray issue ids) whose violations are ignored
 * @param components          the ids of the components whose violations are ignored
 * @param source              where the violations come from (by default JFrog Xray)
 * @param tsAccountIdentifier the account of the connector whose system gets the rule
 * @param externalProjectKey  the project key on that system, or {@code null}
 */
public record IgnoreViolationRequest(String notes, List<String> vulnerabilities, List<String> components,
		EIgnoreRuleSource source, String tsAccountIdentifier, @Nullable String externalProjectKey) implements Serializable {

	/** Constructor; the source defaults to JFrog Xray. */
	public IgnoreViolationRequest {
		// Null lists become empty, so matches() needs no null checks.
		if (vulnerabilities == null) {
			vulnerabilities = List.of();
		}
		if (components == null) {
			components = List.of();
		}
		if (source == null) {
			// A request without a source targets JFrog Xray.
			source = EIgnoreRuleSource.JFROG_XRAY;
		}
	}

	/** Returns whether the violation passes all filters; without any filter nothing matches. */
	public boolean matches(CompositionViolation violation) {
		// Without this check, a rule with no filters would ignore every violation.
		if (vulnerabilities.isEmpty() && components.isEmpty()) {
			return false;
		}
		// Each given filter must match. Vulnerabilities [X] with no components ignores the
		// violations of X in any component.
		return (vulnerabilities.isEmpty() || vulnerabilities.contains(violation.getVulnerabilityId()))
				&& (components.isEmpty() || components.contains(violation.getComponent()));
	}
}
