package com.melnevo.service.testimpact.prioritization;

import java.util.List;

/**
 * A cluster of tests minimized together, ranked.
 *
 * @param name the name of the cluster (the group the clustering pattern captured)
 * @param tests the ranked tests
 */
public record PrioritizableTestCluster(String name, List<PrioritizableTest> tests) {

	/** Returns the ranked tests. */
	public List<PrioritizableTest> getTests() {
		// The tests come back as the record holds them, in rank order.
		return tests;
	}
}
