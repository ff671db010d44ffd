package org.conqat.engine.persistence.store.hist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.store.IKeyValueCallback;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.engine.persistence.store.mem.InMemoryStore;

/**
 * An in-memory store that keeps, per key and branch, every value by its write timestamp (a removal is recorded as a
 * tombstone). A view opened with a {@link HistoryAccessOption} sees per key the newest value written on its branch
 * at or before its read timestamp; writes through the view are recorded at its write timestamp, which becomes a
 * commit of the branch. A branch that was forked from another one sees, for a key it has not written itself, the
 * value visible on the other branch at the commit it was forked from. Opened with {@code null}, the store is a plain,
 * non-historised store kept separately.
 */
public class HistorizedStore implements IBranchingLayer {

	/** Marks a removal. Compared by identity. */
	private static final byte[] TOMBSTONE = new byte[0];

	/** Per key, per branch, the values by write timestamp. */
	private final ConcurrentSkipListMap<byte[], Map<String, NavigableMap<Long, byte[]>>> versions = new ConcurrentSkipListMap<>(
			Arrays::compareUnsigned);

	/** Per branch, the timestamps written at. */
	private final Map<String, NavigableSet<Long>> commits = new ConcurrentHashMap<>();

	/** The non-historised content. */
	private final InMemoryStore plainStore = new InMemoryStore();

	/** The commit each forked branch was forked from, by branch; shared by the stores of a storage system. */
	private final Map<String, CommitDescriptor> branchOrigins;

	/** Constructor. */
	public HistorizedStore(Map<String, CommitDescriptor> branchOrigins) {
		// The map is kept, not copied, so origins recorded later by the storage system affect
		// reads at once.
		this.branchOrigins = branchOrigins;
	}

	@Override
	public IStore openStore(HistoryAccessOption option) {
		if (option == null) {
			// A null option always gives the same plain store. Its content is separate from the
			// versioned data, so views never see it, and rollBack does not change it.
			return plainStore;
		}
		return new View(option);
	}

	@Override
	public List<IBranchCommitInfo> getCommitInfos() {
		List<IBranchCommitInfo> result = new ArrayList<>();
		// Branches are ordered by name, and each branch's commits come oldest first.
		commits.keySet().stream().sorted().forEach(branch -> result.addAll(getCommitInfosForBranch(branch)));
		return result;
	}

	@Override
	public List<IBranchCommitInfo> getCommitInfosForBranch(String branchName) {
		NavigableSet<Long> timestamps = commits.get(branchName);
		if (timestamps == null) {
			return List.of();
		}
		return timestamps.stream().<IBranchCommitInfo> map(timestamp -> new CommitInfo(branchName, timestamp)).toList();
	}

	@Override
	public IBranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) {
		NavigableSet<Long> timestamps = commits.get(branchName);
		if (timestamps == null) {
			return null;
		}
		// The newest commit at or before the timestamp: commits at 10 and 20 and a query for 15
		// give 10.
		Long newest = timestamps.floor(timestamp);
		if (newest == null) {
			return null;
		}
		return new CommitInfo(branchName, newest);
	}

	@Override
	public boolean commitExists(String branchName, long timestamp) {
		NavigableSet<Long> timestamps = commits.get(branchName);
		return timestamps != null && timestamps.contains(timestamp);
	}

	@Override
	public void rollBack(String branchName, long keptTimestamp) {
		for (Map<String, NavigableMap<Long, byte[]>> branches : versions.values()) {
			NavigableMap<Long, byte[]> history = branches.get(branchName);
			if (history != null) {
				// Exclusive, so the value written at exactly the kept timestamp stays. Writes at
				// 10, 20 and 30 rolled back to 20 lose only 30. A history emptied this way reads
				// as unwritten, so the origin branch shows through again.
				history.tailMap(keptTimestamp, false).clear();
			}
		}
		NavigableSet<Long> timestamps = commits.get(branchName);
		if (timestamps != null) {
			// Commits after the kept timestamp are dropped too, so the commit list matches the
			// remaining values.
			timestamps.tailSet(keptTimestamp, false).clear();
		}
	}

	/** Records a value (or {@link #TOMBSTONE}) for the key on the branch at the timestamp. */
	private void write(byte[] key, String branchName, long timestamp, byte[] value) {
		// The key is cloned because the map orders keys by content, and the caller's array could
		// change afterwards.
		versions.computeIfAbsent(key.clone(), k -> new ConcurrentHashMap<>())
				.computeIfAbsent(branchName, b -> new ConcurrentSkipListMap<>()).put(timestamp, value);
		// Every write counts as a commit, a removal included.
		commits.computeIfAbsent(branchName, b -> new ConcurrentSkipListSet<>()).add(timestamp);
	}

	/**
	 * Returns the value visible on the branch at the timestamp, or {@code null}; without a value written on the
	 * branch, the value visible where the branch was forked.
	 */
	private byte[] visibleValue(Map<String, NavigableMap<Long, byte[]>> branches, String branchName, long timestamp) {
		NavigableMap<Long, byte[]> history = branches.get(branchName);
		Entry<Long, byte[]> entry = history == null ? null : history.floorEntry(timestamp);
		// The origin is consulted only if the branch wrote nothing at or before the timestamp, so
		// a removal on the branch hides the origin's value. Say branch b was forked from main at
		// 100, and main wrote a key at 50 and 150: b reads the value from 50.
		if (entry == null) {
			CommitDescriptor origin = branchOrigins.get(branchName);
			// This check stops lookups from recursing on a branch that names itself as its origin.
			// Chains of forks are followed one origin at a time.
			if (origin == null || origin.getBranchName().equals(branchName)) {
				return null;
			}
			return visibleValue(branches, origin.getBranchName(), origin.getTimestamp());
		}
		// Compared by identity, so an empty array put by a caller reads back as an empty value,
		// not as a removal.
		if (entry.getValue() == TOMBSTONE) {
			return null;
		}
		return entry.getValue();
	}

	/** The store as seen through a history access option. */
	private class View implements IStore {

		/** The option selecting branch and timestamps. */
		private final HistoryAccessOption option;

		private View(HistoryAccessOption option) {
			this.option = option;
		}

		@Override
		public byte[] get(byte[] key) {
			// The map compares keys by content, so a lookup array need not be the array that was
			// written.
			Map<String, NavigableMap<Long, byte[]>> branches = versions.get(key);
			if (branches == null) {
				return null;
			}
			return visibleValue(branches, option.getBranchName(), option.getTimestampOrMax());
		}

		@Override
		public void put(byte[] key, byte[] value) {
			write(key, option.getBranchName(), option.getWriteTimestamp(), value);
		}

		@Override
		public void remove(byte[] key) {
			// A removal is written only when a value is visible, so removing an absent key adds no
			// commit.
			if (get(key) != null) {
				write(key, option.getBranchName(), option.getWriteTimestamp(), TOMBSTONE);
			}
		}

		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) {
			// Keys sharing the prefix are contiguous in unsigned order from the prefix on, so the
			// scan stops at the first key without it. An empty prefix scans all keys.
			for (Entry<byte[], Map<String, NavigableMap<Long, byte[]>>> entry : versions.tailMap(prefix, true)
					.entrySet()) {
				if (!InMemoryStore.startsWith(entry.getKey(), prefix)) {
					break;
				}
				byte[] value = visibleValue(entry.getValue(), option.getBranchName(), option.getTimestampOrMax());
				// Keys that are removed, or have no value at the read timestamp, are skipped.
				if (value != null) {
					callback.callback(entry.getKey(), value);
				}
			}
		}
	}

	/** A commit of a branch. */
	private record CommitInfo(String branchName, long timestamp) implements IBranchCommitInfo {

		@Override
		public String getBranchName() {
			return branchName;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}
	}
}
