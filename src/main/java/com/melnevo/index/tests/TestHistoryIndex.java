package com.melnevo.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;

/**
 * The tests that ran, as {@link TestHistoryEntry}s: a read view of the {@link TestExecutionIndex}'s store. Historised
 * like the executions.
 */
@Index(name = TestExecutionIndex.NAME)
public class TestHistoryIndex implements IProjectIndex {

	/** The durations by test and partition. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public TestHistoryIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns all tests, sorted by their paths. */
	public List<TestHistoryEntry> getAllEntries() throws StorageException {
		// A TreeMap keyed by test path gives the sorted result and merges all partitions of one
		// test into one entry.
		Map<String, TestHistoryEntry> entries = new TreeMap<>();
		for (Pair<String, Long> execution : delegate.getEntriesStartingWith("")) {
			// Keys are <test path>#<partition>, split at the last '#': "a#b#p1" gives test "a#b"
			// and partition "p1". Every key must contain a '#'.
			int separator = execution.getFirst().lastIndexOf('#');
			String testPath = execution.getFirst().substring(0, separator);
			entries.computeIfAbsent(testPath, TestHistoryEntry::new).getDurations()
					.put(execution.getFirst().substring(separator + 1), execution.getSecond());
		}
		return new ArrayList<>(entries.values());
	}

	/** Returns the tests with the test execution paths that ran. */
	public List<TestHistoryEntry> getByIds(Collection<String> testPaths) throws StorageException {
		// Set.copyOf rejects null paths and drops duplicates; the lookup still reads all entries
		// and filters them.
		Set<String> wanted = Set.copyOf(testPaths);
		return getAllEntries().stream().filter(entry -> wanted.contains(entry.getUniformPath())).toList();
	}
}
