package com.melnevo.index.testimpact.suggestion;

/**
 * The summary of a change-based test suggestion job.
 *
 * @param coveringTests the number of selected tests covering risks
 * @param relatedTestImplementations the number of related test implementations
 * @param relatedTestsWithoutCovering the number of related test implementations no selected covering test executes
 * @param maxDurationToRunCoveringInMs the summed duration of the covering tests
 * @param testwiseCoverageAvailable whether testwise coverage exists for the risks' partitions
 */
public record ChangeBasedJobResultSummary(int coveringTests, int relatedTestImplementations,
		int relatedTestsWithoutCovering, long maxDurationToRunCoveringInMs, boolean testwiseCoverageAvailable)
		implements ITestSuggestionJobResultSummary {
}
