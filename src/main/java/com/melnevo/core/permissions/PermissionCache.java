package com.melnevo.core.permissions;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Caches the effective {@link UserPermissions} by username. An entry is only valid while the {@link PermissionIndex}
 * and the user group index still have the revisions the entry was computed at. Accessed through a
 * {@link org.conqat.engine.persistence.cache.SynchronizedCacheAccess}, which serializes all accesses.
 */
public class PermissionCache {

	/**
	 * This plain HashMap relies on the synchronized access for thread safety. Entries are never
	 * evicted, only replaced per username.
	 */
	private final Map<String, Entry> entries = new HashMap<>();

	/** Returns the cached permissions of the user if they were computed at the given revisions. */
	/* package */ @Nullable UserPermissions get(String username, long permissionRevision, long groupRevision) {
		Entry entry = entries.get(username);
		// Any change in either revision makes the entry a miss. The stale entry stays until the
		// next put for that user overwrites it.
		if (entry == null || entry.permissionRevision() != permissionRevision
				|| entry.groupRevision() != groupRevision) {
			return null;
		}
		return entry.permissions();
	}

	/** Caches the permissions of the user computed at the given revisions. */
	/* package */ void put(String username, long permissionRevision, long groupRevision, UserPermissions permissions) {
		// This replaces any older entry of the same user, whatever its revisions were.
		entries.put(username, new Entry(permissionRevision, groupRevision, permissions));
	}

	/** A cached value with the revisions it was computed at. */
	private record Entry(long permissionRevision, long groupRevision, UserPermissions permissions) {
	}
}
