package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import jakarta.ws.rs.ForbiddenException;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Changes the per-entity (basic) permission assignments on behalf of the user of a service call. */
public class PermissionModifier {

	private final PermissionIndex permissionIndex;

	/** The user of the service call, {@code null} if nobody is logged in. */
	private final @Nullable String username;

	/** Constructor. */
	/* package */ PermissionModifier(PermissionIndex permissionIndex, @Nullable String username) {
		this.permissionIndex = permissionIndex;
		this.username = username;
	}

	/** Makes the user the owner of the named entity of the scope, with all permissions on it. */
	public void makeCurrentUserOwner(EBasicPermissionScope scope, String entityName) throws StorageException {
		// An anonymous call cannot own anything, so it is refused with HTTP 403.
		if (username == null) {
			throw new ForbiddenException("Only a logged-in user can own " + entityName + ".");
		}
		// The grant covers every value of the enum, so values added later are granted to owners
		// too.
		permissionIndex.grantBasicPermissions(PermissionIndex.userPrincipal(username), scope, entityName,
				List.of(EBasicPermission.values()));
	}

	/** Removes all assignments of permissions on the named entity of the scope (e.g. when it is deleted). */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope scope, String entityName)
			throws StorageException {
		// This removes the grants of every principal, not only the current user's. No permission
		// of the caller is checked here.
		permissionIndex.removeBasicPermissions(scope, entityName);
	}
}
