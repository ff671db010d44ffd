package com.melnevo.index.repository.sca;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.blacklisting.FindingBlacklistEvent.EExtendedBlacklistChangeType;

/** Applies ignore rules to the violations of scan results. */
public final class CompositionIgnoreRuleFilter {

	private CompositionIgnoreRuleFilter() {
		// Static helpers only; instantiation always fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the rules in force: those without approval workflow, directly excluded or approved. Pending and
	 * rejected rules are left out.
	 */
	public static List<IgnoreViolationRule> filterActiveRules(List<IgnoreViolationRule> rules) {
		// A null state is tested first, so state() is never called on null. A rule without
		// workflow is always in force.
		return rules.stream().filter(rule -> rule.approvalState() == null
				|| rule.approvalState().state() == EExtendedBlacklistChangeType.EXCLUSION
				|| rule.approvalState().state() == EExtendedBlacklistChangeType.APPROVAL).toList();
	}

	/** Returns the violations of the scan result that none of the rules matches. */
	public static List<CompositionViolation> removeIgnoredViolations(BuildScanResult scanResult,
			List<IgnoreViolationRule> rules) {
		return scanResult.violations().stream()
				.filter(violation -> rules.stream().noneMatch(rule -> rule.matches(violation))).toList();
	}

	/**
	 * Removes the ignored violations from the scan results: with both flags nothing is removed; with pending ignored
	 * violations included only the active rules remove violations; otherwise the active and the pending rules do.
	 */
	public static List<BuildScanResult> apply(List<BuildScanResult> scanResults, List<IgnoreViolationRule> allRules,
			boolean includeIgnored, boolean includePendingIgnored) {
		List<IgnoreViolationRule> rules = new ArrayList<>();
		// Active and pending rules never overlap, so no rule is added twice. With includeIgnored
		// alone set, only the pending rules remove violations.
		if (!includeIgnored) {
			rules.addAll(filterActiveRules(allRules));
		}
		if (!includePendingIgnored) {
			rules.addAll(allRules.stream().filter(IgnoreViolationRule::isPendingApproval).toList());
		}
		// With no rule to apply, the input list itself is returned.
		if (rules.isEmpty()) {
			return scanResults;
		}
		// Only the violations change. Timestamp, vulnerabilities and build are carried over.
		return scanResults.stream().map(scanResult -> new BuildScanResult(scanResult.lastScanTimestamp(),
				scanResult.vulnerabilities(), removeIgnoredViolations(scanResult, rules), scanResult.build())).toList();
	}
}
