package com.melnevo.core.permissions.roles;

/** The kinds of named entities for which {@link EBasicPermission}s are assigned per entity. */
public enum EBasicPermissionScope {

	/** External storage backends, named by their backend name. */
	EXTERNAL_STORAGE_BACKENDS,

	/** Accounts (credentials) of external tools, named by the credentials name. */
	EXTERNAL_TOOL_ACCOUNTS,

	/** Analysis profiles, named by the profile name. */
	ANALYSIS_PROFILES
}
