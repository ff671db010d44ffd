package com.melnevo.index.testgap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;

/**
 * When the methods of a project were last tested, per test coverage partition: the keys are
 * {@code <partition>#<method key>} ({@link MethodInfo#getMethodKey()}). Opened at a commit, it holds the state of that
 * commit.
 */
@Index(name = MethodLastTestedIndex.NAME)
public class MethodLastTestedIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "method-last-tested";

	/** The last test timestamps by partition and method. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		// One stored timestamp per partition and method key.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the partitions that hold test coverage, sorted. */
	public List<String> getPartitions() throws StorageException {
		// Partitions are read off the keys before the first '#', so a partition is listed only
		// once a timestamp was recorded for it.
		return delegate.getAllKeys().stream().map(key -> key.substring(0, key.indexOf('#'))).distinct().sorted()
				.toList();
	}

	/** Records that the tests of the partition executed the methods at the timestamp. */
	public void setLastTested(String partition, Collection<String> methodKeys, long timestamp)
			throws StorageException {
		// Keys are written as partition + "#" + method key, the form that getPartitions and
		// getLastTestTimestamps split again.
		for (String methodKey : methodKeys) {
			delegate.setValue(partition + "#" + methodKey, timestamp);
		}
	}

	/**
	 * Returns the latest timestamp at which the tests of the partitions (all if empty) executed each method, by method
	 * key.
	 */
	public Map<String, Long> getLastTestTimestamps(Collection<String> partitions) throws StorageException {
		// An empty collection selects every partition.
		Set<String> selected = Set.copyOf(partitions);
		Map<String, Long> timestamps = new HashMap<>();
		for (Pair<String, Long> entry : delegate.getEntriesStartingWith("")) {
			// The first '#' separates partition and method key.
			int separator = entry.getFirst().indexOf('#');
			if (selected.isEmpty() || selected.contains(entry.getFirst().substring(0, separator))) {
				// A method executed in several selected partitions keeps the latest time: p1 at
				// 100 and p2 at 300 give 300.
				timestamps.merge(entry.getFirst().substring(separator + 1), entry.getSecond(), Math::max);
			}
		}
		return timestamps;
	}
}
