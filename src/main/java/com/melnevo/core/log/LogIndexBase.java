package com.melnevo.core.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Base class of the log indexes: short log entries by level and time, each with an optional detailed entry. Each
 * level keeps at most {@link #MAX_ENTRIES_PER_LEVEL} entries; beyond that the oldest are deleted and the index
 * remembers that it {@link #hasBeenTruncated() was truncated}.
 * <p>
 * Keys (after an optional prefix that separates several logs in one store): short entries
 * {@code <level ordinal><timestamp><sequence number>} (big-endian, so in time order), detailed entries the same with
 * {@value #DETAIL_MARKER} instead of the level, and two keys of metadata: the number of entries per level and the
 * truncation mark.
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/** The most short entries kept per level. */
	private static final int MAX_ENTRIES_PER_LEVEL = 10_000;

	/** How many entries past the maximum are collected before the oldest are deleted at once. */
	private static final int TRUNCATION_SLACK = 1_000;

	/** First key byte of detailed entries. */
	private static final byte DETAIL_MARKER = 'd';

	/** Key of the number of entries per level. */
	private static final byte COUNTS_KEY = 'c';

	/** Key that is present once old entries were deleted for lack of space. */
	private static final byte TRUNCATED_KEY = 't';

	/** Serializes the writes to all log indexes, so the counts stay right. */
	private static final Object WRITE_LOCK = new Object();

	/** The levels of the entries of a log index (their ordinals are used as keys and frequency indexes). */
	public enum EIndexLogLevel {
		/** Debug. */
		DEBUG,
		/** Information. */
		INFO,
		/** Warning. */
		WARN,
		/** Error. */
		ERROR,
		/** Fatal error. */
		FATAL;

		/** Returns the level of the entry. */
		public static EIndexLogLevel fromLogEntry(ShortLogEntryBase entry) {
			return entry.getIndexLogLevel();
		}
	}

	/** The underlying store. */
	private final IStore store;

	/** The prefix of all keys of this log in the store. */
	private byte[] keyPrefix = new byte[0];

	/** Constructor. */
	protected LogIndexBase(IStore store) {
		this.store = store;
	}

	/** Sets the prefix of all keys, to keep several logs in one store. */
	protected void setKeyPrefix(byte[] keyPrefix) {
		// Cloned, so later changes to the caller's array do not move this log's keys.
		this.keyPrefix = keyPrefix.clone();
	}

	/** Returns the key of the short entry of the level with the identifier (without prefix). */
	public static byte[] makeTimestampKey(EIndexLogLevel level, LogEntryIdentifier id) {
		// Level ordinals 0 to 4 stay apart from the 'd', 'c' and 't' key bytes, so a level scan
		// never meets details or metadata. Reordering the levels would misplace stored entries and
		// counts.
		return makeKey((byte) level.ordinal(), id);
	}

	private static byte[] makeKey(byte marker, LogEntryIdentifier id) {
		// 17 bytes: the marker, then timestamp and sequence number big-endian, so keys sort by
		// time and then by sequence number.
		return ByteBuffer.allocate(17).put(marker).putLong(id.timestamp()).putLong(id.sequenceNumber()).array();
	}

	private byte[] prefixed(byte... key) {
		byte[] result = Arrays.copyOf(keyPrefix, keyPrefix.length + key.length);
		System.arraycopy(key, 0, result, keyPrefix.length, key.length);
		return result;
	}

	/** Stores the short entry and, unless {@code null}, the detailed entry under the short entry's identifier. */
	public void insertLog(SHORT_LOG_ENTRY shortEntry, DETAILED_LOG_ENTRY detailedEntry) throws StorageException {
		EIndexLogLevel level = shortEntry.getIndexLogLevel();
		// The counts are read, changed and written back under one lock shared by all indexes, so
		// concurrent inserts cannot lose an increment.
		synchronized (WRITE_LOCK) {
			store.put(prefixed(makeTimestampKey(level, shortEntry.getId())), serialize(shortEntry));
			if (detailedEntry != null) {
				store.put(prefixed(makeKey(DETAIL_MARKER, shortEntry.getId())), serialize(detailedEntry));
			}
			int[] counts = getLogLevelFrequencies();
			counts[level.ordinal()]++;
			// Deletion waits until 11,000 entries are exceeded, then cuts back to 10,000 at once:
			// at 11,001 it deletes the 1,001 oldest.
			if (counts[level.ordinal()] > MAX_ENTRIES_PER_LEVEL + TRUNCATION_SLACK) {
				deleteOldest(level, counts[level.ordinal()] - MAX_ENTRIES_PER_LEVEL);
				counts[level.ordinal()] = MAX_ENTRIES_PER_LEVEL;
				// The mark stays once set; nothing here removes it.
				store.put(prefixed(TRUNCATED_KEY), new byte[] { 1 });
			}
			store.put(prefixed(COUNTS_KEY), serialize(counts));
		}
	}

	/** Deletes the oldest entries of the level. */
	private void deleteOldest(EIndexLogLevel level, int count) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Takes the first count keys the scan yields, which are the oldest when the store scans in
		// key order.
		store.scan(prefixed((byte) level.ordinal()), (key, value) -> {
			if (keys.size() < count) {
				keys.add(key);
			}
		});
		// Removal starts only after the scan ends, so the store is not changed while it is
		// scanned.
		for (byte[] key : keys) {
			removeEntry(key);
		}
	}

	/** Removes the short entry with the (prefixed) key and its detailed entry. */
	private void removeEntry(byte[] key) throws StorageException {
		store.remove(key);
		byte[] detailKey = key.clone();
		// A detail key differs from its short key only in the byte after the prefix.
		detailKey[keyPrefix.length] = DETAIL_MARKER;
		store.remove(detailKey);
	}

	/** Deletes the entries with the keys (see {@link #makeTimestampKey}) that this index holds. */
	public void delete(List<byte[]> keys) throws StorageException {
		synchronized (WRITE_LOCK) {
			int[] counts = getLogLevelFrequencies();
			for (byte[] key : keys) {
				byte[] prefixedKey = prefixed(key);
				// Only keys that exist are removed and counted, so unknown or repeated keys leave
				// the counts unchanged.
				if (store.get(prefixedKey) != null) {
					removeEntry(prefixedKey);
					// Keys are passed without prefix, so their first byte is the level ordinal.
					counts[key[0]]--;
				}
			}
			store.put(prefixed(COUNTS_KEY), serialize(counts));
		}
	}

	/** Returns the short entries of the level logged in the time interval (both ends included), in time order. */
	public List<SHORT_LOG_ENTRY> getEntries(EIndexLogLevel level, long startTimestamp, long endTimestamp)
			throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(prefixed((byte) level.ordinal()), entries::add);
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			// The timestamp is read from the key, after the prefix and the level byte, so entries
			// outside the interval are never deserialized.
			long timestamp = ByteBuffer.wrap(entries.getFirst(i), keyPrefix.length + 1, Long.BYTES).getLong();
			if (timestamp >= startTimestamp && timestamp <= endTimestamp) {
				result.add(deserialize(entries.getSecond(i)));
			}
		}
		return result;
	}

	/** Returns the detailed entry of the short entry with the identifier, or {@code null} if there is none. */
	public DETAILED_LOG_ENTRY getDetailedLog(LogEntryIdentifier id) throws StorageException {
		byte[] value = store.get(prefixed(makeKey(DETAIL_MARKER, id)));
		if (value == null) {
			return null;
		}
		return deserialize(value);
	}

	/** Returns whether old entries were deleted because a level held too many. */
	public boolean hasBeenTruncated() throws StorageException {
		return store.get(prefixed(TRUNCATED_KEY)) != null;
	}

	/** Returns the number of entries per level, indexed by the ordinals of {@link EIndexLogLevel}. */
	public int[] getLogLevelFrequencies() throws StorageException {
		byte[] value = store.get(prefixed(COUNTS_KEY));
		if (value == null) {
			// No counts stored yet means every level is empty.
			return new int[EIndexLogLevel.values().length];
		}
		// Each call returns a new array, which callers change and write back.
		return deserialize(value);
	}

	private static byte[] serialize(Serializable value) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new StorageException("Could not serialize log entry " + value, e);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static <T> T deserialize(byte[] bytes) throws StorageException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The caller's expected type is not checked here; a mismatch fails later with a
			// ClassCastException where the result is used.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not read stored log entry", e);
		}
	}
}
