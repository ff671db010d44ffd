package com.melnevo.index.tests;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;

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
		delegate.setValue(testPath + "#" + partition, durationMs);
	}

	/** Returns the longest duration among the partitions (all if empty) of each test that ran in one of them. */
	public Map<String, Long> getMaxDurationByPathInMs(List<String> testPaths, Collection<String> partitions)
			throws StorageException {
		Map<String, Long> durations = new HashMap<>();
		for (String testPath : testPaths) {
			for (Pair<String, Long> execution : delegate.getEntriesStartingWith(testPath + "#")) {
				if (partitions.isEmpty() || partitions.contains(execution.getFirst().substring(testPath.length() + 1))) {
					durations.merge(testPath, execution.getSecond(), Math::max);
				}
			}
		}
		return durations;
	}
}
