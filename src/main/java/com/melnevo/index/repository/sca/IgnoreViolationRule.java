package com.melnevo.index.repository.sca;

import java.io.Serializable;

/**
 * A rule that excludes violations from being reported: it matches the violations of the vulnerability and/or
 * component it names ({@code null} matches any).
 *
 * @param id              the id of the rule
 * @param vulnerabilityId the vulnerability to match, or {@code null}
 * @param component       the component to match, or {@code null}
 */
public record IgnoreViolationRule(String id, String vulnerabilityId, String component) implements Serializable {

	/** Returns whether the rule matches the violation; a rule naming neither matches nothing. */
	public boolean matches(CompositionViolation violation) {
		if (vulnerabilityId == null && component == null) {
			return false;
		}
		return (vulnerabilityId == null || vulnerabilityId.equals(violation.getVulnerabilityId()))
				&& (component == null || component.equals(violation.getComponent()));
	}
}
