package com.melnevo.index.testimpact;

/**
 * Which tests a test impact request reports besides the impacted ones.
 *
 * @param includeNonImpacted whether tests not impacted by the changes count too
 * @param includeAddedTests whether tests added or changed since the baseline count
 * @param includeFailedAndSkipped whether tests that failed or were skipped last count
 */
public record TiaTestFilterQueryParams(boolean includeNonImpacted, boolean includeAddedTests,
		boolean includeFailedAndSkipped) {
}
