package com.melnevo.core.permissions.roles;

/** Permissions a user holds for a single entity of an {@link EBasicPermissionScope} (e.g. one storage backend). */
public enum EBasicPermission {

	/** View the entity. */
	VIEW,

	/** Edit the entity. */
	EDIT,

	/** Delete the entity. */
	DELETE
}
