package com.melnevo.index.usage_data;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.collections.TwoDimHashMap;

/**
 * Which user agents (clients such as browsers or IDE plugins) each user used, with the time of the last use. Entries
 * expire {@link #RETENTION} after their last use. Keys are {@code <username>\0<user agent>}.
 */
@Index(name = UserAgentsIndex.NAME, valueClasses = Long.class)
public class UserAgentsIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "user-agents";

	/** How long the use of a user agent is kept. */
	private static final Duration RETENTION = Duration.ofDays(90);

	/** Separates username and user agent in keys. */
	private static final char SEPARATOR = '\0';

	private final ValueIndex<Long> lastUses;

	/** Constructor. */
	public UserAgentsIndex(IStore store) {
		lastUses = ValueIndex.forSerializable(store);
	}

	/** Records the uses: username to user agent to the time of use; a later use of the pair replaces an earlier one. */
	public void updateUserAgents(TwoDimHashMap<String, String, Long> uses) throws StorageException {
		for (String username : uses.getFirstKeys()) {
			for (Map.Entry<String, Long> use : uses.getSecondMap(username).entrySet()) {
				// The separator keeps "ab" + "c" and "a" + "bc" apart only while neither part
				// contains '\0'.
				String key = username + SEPARATOR + use.getKey();
				Long stored = lastUses.getValue(key);
				// Only a strictly later time is written, so an older or equal use never moves the
				// last use back.
				if (stored == null || stored < use.getValue()) {
					lastUses.setValue(key, use.getValue());
				}
			}
		}
	}

	/** Removes the uses that are older than the retention period. */
	public void wipeExpiredData() throws StorageException {
		// With 90 days the cutoff lies 7,776,000,000 ms before now.
		long cutoff = System.currentTimeMillis() - RETENTION.toMillis();
		// Reads every entry into memory before filtering.
		PairList<String, Long> entries = lastUses.getEntriesStartingWith("");
		List<String> expired = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			// Strictly older only; a use exactly at the cutoff is kept.
			if (entries.getSecond(i) < cutoff) {
				expired.add(entries.getFirst(i));
			}
		}
		lastUses.removeValues(expired);
	}
}
