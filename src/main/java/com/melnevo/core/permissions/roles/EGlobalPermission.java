package com.melnevo.core.permissions.roles;

/**
 * Permissions that hold for the whole server. A user holding {@link #ACCESS_ADMINISTRATIVE_SERVICES} is an
 * administrator and has every permission.
 */
public enum EGlobalPermission {

	/** Access to the administrative services; makes the user an administrator. */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/** Create analysis profiles. */
	CREATE_ANALYSIS_PROFILES,

	/** Create external storage backends. */
	CREATE_EXTERNAL_STORAGE_BACKENDS,

	/** View the system status (e.g. the global analysis progress). */
	VIEW_SYSTEM_STATUS,

	/** Create projects. */
	CREATE_PROJECTS,

	/** Create users. */
	CREATE_USERS,

	/** Create groups. */
	CREATE_GROUPS,

	/** Edit the global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Create backups. */
	BACKUP,

	/** Create metric threshold configurations. */
	CREATE_METRICS_THRESHOLD_CONFIGURATIONS,

	/** Edit the schema of external findings. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Edit the schema of external metrics. */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Configure accounts of external tools (credentials). */
	CREATE_EXTERNAL_ACCOUNTS
}
