package com.melnevo.index.tests;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** A test (test execution path) with the partitions it ran in and its latest duration in each of them. */
public class TestHistoryEntry {

	/** The test execution path. */
	private final String uniformPath;

	/** The durations in milliseconds by partition. */
	private final TreeMap<String, Long> durations = new TreeMap<>();

	/** Constructor. */
	public TestHistoryEntry(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the test execution path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the path of the execution unit that ran the test together with others, {@code null} as each reported
	 * test is its own execution unit.
	 */
	public String getExecutionUnitUniformPath() {
		return null;
	}

	/** Returns the partitions that the test ran in. */
	public Set<String> getPartitions() {
		// Live key view of the sorted map: partitions come in ascending order and reflect later
		// changes to the durations.
		return durations.keySet();
	}

	/** Returns the durations in milliseconds by partition. */
	public Map<String, Long> getDurations() {
		// The map itself, not a copy; TestHistoryIndex fills the durations through this getter.
		return durations;
	}
}
