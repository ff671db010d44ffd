package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;

import org.jspecify.annotations.Nullable;

/**
 * The effective permissions of a user: the user's own assignments merged with those of the user's groups.
 *
 * @param username    the user, {@code null} if no user is logged in (then there are no assignments)
 * @param assignments the merged assignments
 */
public record UserPermissions(@Nullable String username, PermissionAssignments assignments) {

	/** Returns whether the user is an administrator, who has every permission. */
	public boolean isAdministrator() {
		// Administrator status is just this one global permission. An anonymous user has empty
		// assignments, so is never an administrator.
		return assignments.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}
