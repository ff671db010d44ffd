package com.melnevo.index.tests;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * The executions of the tests reported by the external uploads (JUnit reports, testwise coverage): the duration in
 * milliseconds of each test's latest execution, by the keys {@code <test execution path>#<partition>}. Opened at a
 * commit, it holds the latest executions up to that commit.
 */
@Index(name = TestExecutionIndex.NAME)
public class TestExecutionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-execution";

	/** The durations by test and partition. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public TestExecutionIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Records an execution of the test (a test execution path) in the partition. */
	public void setExecution(String testPath, String partition, long durationMs) throws StorageException {
		// For example, test "a/T/m" in partition "unit" has the key "a/T/m#unit". Recording again
		// there keeps only the new duration.
		delegate.setValue(testPath + "#" + partition, durationMs);
	}

	/**
	 * Returns the longest duration of each test (test execution path) over its executions in the partitions (all
	 * partitions if none is given); tests without execution there are left out.
	 */
	public Map<String, Long> getMaxDurationByPathInMs(List<String> testPaths, List<String> partitions)
			throws StorageException {
		Map<String, Long> durations = new HashMap<>();
		for (String testPath : testPaths) {
			// The "#" in the prefix keeps "a/T/m" from matching the keys of "a/T/m2".
			PairList<String, Long> executions = delegate.getEntriesStartingWith(testPath + "#");
			for (int i = 0; i < executions.size(); i++) {
				// Skips the test path and the "#": "a/T/m#unit" gives "unit".
				String partition = executions.getFirst(i).substring(testPath.length() + 1);
				// A null or empty partition list counts all partitions.
				if (partitions == null || partitions.isEmpty() || partitions.contains(partition)) {
					// Keeps the longest duration over the partitions: 120 in "unit" and 300 in
					// "it" give 300.
					durations.merge(testPath, executions.getSecond(i), Math::max);
				}
			}
		}
		return durations;
	}
}
