package com.melnevo.core.permissions;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import org.conqat.engine.persistence.cache.SynchronizedCacheAccess;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Determines the effective permissions of users: their own assignments plus those of their groups. */
public class UserPermissionsProvider {

	private final UserGroupIndex userGroupIndex;

	private final PermissionIndex permissionIndex;

	private final SynchronizedCacheAccess<PermissionCache> cacheAccess;

	/** Constructor. */
	public UserPermissionsProvider(UserGroupIndex userGroupIndex, PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> cacheAccess) {
		this.userGroupIndex = userGroupIndex;
		this.permissionIndex = permissionIndex;
		this.cacheAccess = cacheAccess;
	}

	/** Returns the effective permissions of the user; without a user (not logged in) there are none. */
	public UserPermissions getUserPermissions(@Nullable User user) throws StorageException {
		if (user == null) {
			// Anonymous permissions are built fresh on every call and never cached.
			return new UserPermissions(null, new PermissionAssignments());
		}
		String username = user.getUsername();
		// The revisions are read before the assignments, so a concurrent change leaves a stale entry unused.
		long permissionRevision = permissionIndex.getRevision();
		long groupRevision = userGroupIndex.getRevision();
		// The lookup runs inside the synchronized cache access, since the cache map itself is
		// unsynchronized.
		UserPermissions cached = cacheAccess
				.getOrUpdate(cache -> cache.get(username, permissionRevision, groupRevision));
		if (cached != null) {
			return cached;
		}

		// A fresh object collects the merge, so the objects read from the index are never changed.
		PermissionAssignments assignments = new PermissionAssignments();
		assignments.addAll(permissionIndex.getAssignments(PermissionIndex.userPrincipal(username)));
		// Grants only add up, so the order of the groups does not matter. A user in no group gets
		// exactly their own assignments.
		for (String groupName : userGroupIndex.getGroupNamesOfUser(username)) {
			assignments.addAll(permissionIndex.getAssignments(PermissionIndex.groupPrincipal(groupName)));
		}
		UserPermissions permissions = new UserPermissions(username, assignments);
		// Two concurrent calls may both compute and both store. The last put wins, computed at the
		// same revisions.
		cacheAccess.getOrUpdate(cache -> {
			cache.put(username, permissionRevision, groupRevision, permissions);
			// Only the side effect matters; the result of getOrUpdate is ignored.
			return null;
		});
		return permissions;
	}
}
