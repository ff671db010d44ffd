package com.melnevo.index.testimpact.suggestion;

import org.jspecify.annotations.Nullable;

/**
 * The summary of a change-independent test suggestion job.
 *
 * @param retainedTestCoverage the share of the methods executed by the listed tests that the minimized tests execute
 * @param totalTests the number of listed tests
 * @param clusterCount the number of test clusters ({@code null}: not clustered)
 * @param totalDurationMs the summed duration of the listed tests
 */
public record ChangeIndependentJobResultSummary(double retainedTestCoverage, int totalTests,
		@Nullable Integer clusterCount, long totalDurationMs) implements ITestSuggestionJobResultSummary {
}
