package com.melnevo.core.user;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for user groups. */
public class UserGroupUtils {

	private UserGroupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Adds the user to the named groups; names are trimmed and blank names are ignored. */
	public static void addUserToGroups(User user, List<String> groupNames, UserGroupIndex groupIndex)
			throws StorageException {
		for (String groupName : groupNames) {
			// Blankness is checked before trimming. Padded names such as " dev " and "dev" end up
			// in the same group.
			if (!groupName.isBlank()) {
				groupIndex.addUserToGroup(groupName.trim(), user.getUsername());
			}
		}
	}
}
