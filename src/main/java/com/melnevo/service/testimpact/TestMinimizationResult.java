package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.List;

/**
 * The result of a test minimization.
 *
 * @param testCluster the clusters with their ranked tests
 * @param retainedTestCoverage the share (0 to 1) of the methods executed by all given tests that the ranked tests
 *            execute (1 if the given tests execute none)
 */
public record TestMinimizationResult(List<PrioritizableTestCluster> testCluster, double retainedTestCoverage) {

	/** Returns the clusters with their ranked tests. */
	public List<PrioritizableTestCluster> getTestCluster() {
		// The list is returned as given; the record makes no copy of it.
		return testCluster;
	}

	/** Returns the share of the executed methods that the ranked tests execute. */
	public double getRetainedTestCoverage() {
		// Example: the ranked tests execute 30 of the 40 methods that all given tests execute, so
		// this is 0.75.
		return retainedTestCoverage;
	}
}
