package com.melnevo.core.user;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/** Stores the time of the last activity of each user (by username). */
@Index(name = UserLastActivityIndex.NAME, valueClasses = Long.class)
public class UserLastActivityIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "user-last-activity";

	private final ValueIndex<Long> lastActivity;

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		lastActivity = ValueIndex.forSerializable(store);
	}

	/** Stores the given last activity timestamps by username. */
	public void setLastActivity(PairList<String, Long> usernameToTimestamp) throws StorageException {
		for (int i = 0; i < usernameToTimestamp.size(); i++) {
			// The value is overwritten without being compared. For a username listed twice, the
			// later pair wins.
			lastActivity.setValue(usernameToTimestamp.getFirst(i), usernameToTimestamp.getSecond(i));
		}
	}
}
