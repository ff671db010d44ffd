package com.melnevo.core.user;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * Stores the user groups with the usernames of their members. Every change increases a revision number, so derived
 * data (e.g. cached permissions) can be invalidated.
 */
@Index(name = UserGroupIndex.NAME, valueClasses = HashSet.class)
public class UserGroupIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "user-groups";

	private static final String GROUP_PREFIX = "group/";

	private static final String REVISION_KEY = "revision";

	/** Serializes the read-modify-write cycles of all instances (they may share one store). */
	private static final Object WRITE_LOCK = new Object();

	/** Member usernames by group name (with {@link #GROUP_PREFIX}). */
	private final ValueIndex<HashSet<String>> members;

	private final ValueIndex<Long> revision;

	/** Constructor. */
	public UserGroupIndex(IStore store) {
		// Both views share one store. The "group/" prefix keeps group keys apart from the
		// "revision" key.
		members = ValueIndex.forSerializable(store);
		revision = ValueIndex.forSerializable(store);
	}

	/** Adds the user to the group; a group that does not exist yet is created. */
	public void addUserToGroup(String groupName, String username) throws StorageException {
		synchronized (WRITE_LOCK) {
			// A group that is not stored yet starts as an empty set.
			HashSet<String> groupMembers = Objects.requireNonNullElseGet(members.getValue(GROUP_PREFIX + groupName),
					HashSet::new);
			// add returns false for an existing member, so nothing is written and the revision
			// stays the same.
			if (groupMembers.add(username)) {
				members.setValue(GROUP_PREFIX + groupName, groupMembers);
				// The revision is bumped inside the lock after the members are written. The first
				// change stores 1, since a missing revision reads as 0.
				revision.setValue(REVISION_KEY, getRevision() + 1);
			}
		}
	}

	/** Returns the names of the groups the user is a member of. */
	public Set<String> getGroupNamesOfUser(String username) throws StorageException {
		// Every group is read, so the cost grows with the number of groups rather than with the
		// user's memberships.
		PairList<String, HashSet<String>> groups = members.getEntriesStartingWith(GROUP_PREFIX);
		Set<String> groupNames = new HashSet<>();
		for (int i = 0; i < groups.size(); i++) {
			if (groups.getSecond(i).contains(username)) {
				// The prefix is stripped, so "group/dev" gives "dev".
				groupNames.add(groups.getFirst(i).substring(GROUP_PREFIX.length()));
			}
		}
		return groupNames;
	}

	/** Returns the revision, which changes with every modification of this index. */
	public long getRevision() throws StorageException {
		return Objects.requireNonNullElse(revision.getValue(REVISION_KEY), 0L);
	}
}
