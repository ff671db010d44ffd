package com.melnevo.core.user;

import java.time.Instant;
import java.time.ZoneOffset;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Stores on which days (UTC) each user was active: key {@code <yyyy-MM-dd>/<username>}, value the latest activity
 * timestamp on that day. Keys of a day share a prefix, so the active users of a day can be scanned.
 */
@Index(name = UserActivityIndex.NAME, valueClasses = Long.class)
public class UserActivityIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "user-activity";

	private final ValueIndex<Long> activity;

	/** Constructor. */
	public UserActivityIndex(IStore store) {
		activity = ValueIndex.forSerializable(store);
	}

	/** Records the activity of the users at the given timestamps (by username). */
	public void updateUserActivity(PairList<String, Long> usernameToTimestamp) throws StorageException {
		for (int i = 0; i < usernameToTimestamp.size(); i++) {
			long timestamp = usernameToTimestamp.getSecond(i);
			// Days are counted in UTC, whatever the server's zone. For example, timestamp 86400000
			// gives the key "1970-01-02/<username>".
			String key = Instant.ofEpochMilli(timestamp).atZone(ZoneOffset.UTC).toLocalDate() + "/"
					+ usernameToTimestamp.getFirst(i);
			Long stored = activity.getValue(key);
			// Only a later timestamp replaces the stored one, so entries out of order or
			// duplicates never lower a day's value.
			if (stored == null || stored < timestamp) {
				activity.setValue(key, timestamp);
			}
		}
	}
}
