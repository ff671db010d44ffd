package com.melnevo.index.testimpact;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** A set of tests (test execution paths) by the upload partition they ran in. */
public class PartitionedTestSet {

	/** The test execution paths by partition. */
	private final TreeMap<String, TreeSet<String>> testsByPartition = new TreeMap<>();

	/** Adds a test of a partition. */
	public void add(String partition, String testPath) {
		// Partitions and paths are kept sorted, and adding a test twice has no effect.
		testsByPartition.computeIfAbsent(partition, key -> new TreeSet<>()).add(testPath);
	}

	/** Returns the test execution paths by partition. */
	public Map<String, TreeSet<String>> getTestsByPartition() {
		// This is the live map, not a copy: changes to it change this set.
		return testsByPartition;
	}
}
