package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

import java.util.Comparator;
import java.util.List;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The latest interaction of each user with each merge request of a project. */
@Index(name = UserRecentMergeRequestsIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = Long.class)
public class UserRecentMergeRequestsIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "user-recent-merge-requests";

	/** The interaction times by user name and merge request identifier, separated by a line break. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public UserRecentMergeRequestsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Records that the user interacted with the merge request at the time. */
	public void addInteraction(String username, MergeRequestIdentifier mergeRequest, long timestamp)
			throws StorageException {
		// The user name comes first so all of a user's entries share one key prefix. A later
		// interaction with the same merge request overwrites the earlier time, so only the latest
		// is kept.
		delegate.setValue(username + "\n" + mergeRequest, timestamp);
	}

	/** Returns the merge requests the user interacted with, the latest first. */
	public List<TimestampedInteraction<MergeRequestIdentifier>> getRecentMergeRequests(User user)
			throws StorageException {
		// The trailing line break keeps the prefix of user "ann" from also matching the keys of
		// user "anna".
		String prefix = user.getUsername() + "\n";
		// Reversing the ascending comparator puts the largest, that is the latest, timestamp
		// first.
		return delegate.getEntriesStartingWith(prefix)
				.map((key, timestamp) -> new TimestampedInteraction<>(
						MergeRequestIdentifier.fromString(key.substring(prefix.length())), timestamp))
				.stream().sorted(Comparator.comparingLong(TimestampedInteraction<MergeRequestIdentifier>::timestamp)
						.reversed()).toList();
	}
}
