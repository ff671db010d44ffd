package com.melnevo.index.repository.sca;

import java.io.Serializable;

import com.melnevo.index.blacklisting.FindingBlacklistEvent.EExtendedBlacklistChangeType;

/**
 * A rule that excludes the violations its filters match from being reported.
 *
 * @param tsCreatorUser       the user who created the rule here, or {@code null}
 * @param id                  the id of the rule
 * @param created             when the rule was created, as text
 * @param notes               why the violations are ignored
 * @param expirationDate      when the rule expires, or {@code null} if never
 * @param ignoreFilters       the request that the rule was created from, with its filters
 * @param xrayRuleId          the id of the rule on JFrog Xray, or {@code null} if it is not there
 * @param xrayProjectKey      the project key on JFrog Xray, or {@code null}
 * @param tsAccountIdentifier the account of the connector whose system has the rule
 * @param approvalState       where the rule stands in the approval workflow, or {@code null} (no workflow)
 */
public record IgnoreViolationRule(String tsCreatorUser, String id, String created, String notes,
		String expirationDate, IgnoreViolationRequest ignoreFilters, String xrayRuleId, String xrayProjectKey,
		String tsAccountIdentifier, IgnoreRuleApprovalState approvalState) implements Serializable {

	/** Returns whether the rule's filters match the violation. */
	public boolean matches(CompositionViolation violation) {
		// Only the filters are checked here, not the approval state or the expiration date.
		// CompositionIgnoreRuleFilter selects the rules in force.
		return ignoreFilters.matches(violation);
	}

	/** Returns whether the rule waits for approval. */
	public boolean isPendingApproval() {
		// A rule without workflow (null state) is never pending.
		return approvalState != null && approvalState.state() == EExtendedBlacklistChangeType.PENDING_EXCLUSION;
	}

	/** Returns whether the rule exists on JFrog Xray (it has an Xray rule id). */
	public boolean isImportedFromXray() {
		// Only the Xray rule id counts; xrayProjectKey is not looked at.
		return xrayRuleId != null;
	}

	/** Returns the rule with the approval state. */
	public IgnoreViolationRule with(IgnoreRuleApprovalState newApprovalState) {
		// Records are immutable, so this returns a copy with only the approval state replaced. The
		// other values are shared.
		return new IgnoreViolationRule(tsCreatorUser, id, created, notes, expirationDate, ignoreFilters, xrayRuleId,
				xrayProjectKey, tsAccountIdentifier, newApprovalState);
	}

	/** Returns the rule with the id it has on JFrog Xray. */
	public IgnoreViolationRule withXrayRuleId(String newXrayRuleId) {
		// A copy with only the Xray rule id replaced; the other values are shared.
		return new IgnoreViolationRule(tsCreatorUser, id, created, notes, expirationDate, ignoreFilters, newXrayRuleId,
				xrayProjectKey, tsAccountIdentifier, approvalState);
	}
}
