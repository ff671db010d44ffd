package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.ServicePermissions;

import java.util.function.Function;

/**
 * Represents complex permissions which give access to API parts according to a combination of existing basic permissions.
 */
public enum EComplexPermission {

	/**
	 * If the user has any of the permissions required to access this perspective.
	 */
	MAY_ACCESS_ADMIN_PERSPECTIVE(ServicePermissions::mayAccessAdminPerspective,
			"User must have permissions to configure users or groups or have permissions to edit global notification settings or to create backups."),

	/**
	 * If the user has any of the permissions required to access the projects perspective.
	 */
	MAY_ACCESS_PROJECTS_PERSPECTIVE(ServicePermissions::mayAccessProjectsPerspective,
			"User must have permission to either configure projects, analysis profiles, metric threshold configurations or permission to edit external findings or metrics schemas."),

	/**
	 * If the user may configure analysis profiles.
	 */
	MAY_CONFIGURE_ANALYSIS_PROFILES(ServicePermissions::mayConfigureAnalysisProfiles,
			"User must either have the permission to create analysis profiles, or the permission to view any existing analysis profile."),

	/**
	 * If the user may access the audit perspective.
	 */
	MAY_ACCESS_AUDIT_PERSPECTIVE(ServicePermissions::mayAccessAuditPerspective,
			"User must have audit support included in the license."),

	/**
	 * If the user has the permission to view the global analysis progress.
	 */
	MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS(ServicePermissions::mayRetrieveGlobalAnalysisProgress,
			"User must either have the permission to view system status or the permission to access administrative services"),

	/**
	 * If the user has the permission to configure any project.
	 */
	MAY_CONFIGURE_PROJECTS(ServicePermissions::mayConfigureProjects,
			"User must either have the global permission to create projects, or the permission to view any existing project."),

	/**
	 * If the user has the permission to configure external credentials.
	 */
	MAY_CONFIGURE_EXTERNAL_CREDENTIALS(ServicePermissions::mayConfigureExternalCredentials,
			"User must have the permission to configure external accounts."),

	/**
	 * If the user may view the authentication servers.
	 */
	MAY_VIEW_AUTHENTICATION_SERVERS(ServicePermissions::mayViewAuthenticationServers,
			"User must have the permission to edit or create groups or users to view authentication servers.");

	/**
	 * Returns a boxed Boolean; hasPermission unboxes it, so a check returning null would throw a
	 * NullPointerException.
	 */
	private final Function<ServicePermissions, Boolean> permissionCheck;
	private final String description;

	/**
	 * The description is meant to be shown when the check fails, so it should state the
	 * combination of basic permissions that grants access.
	 */
	EComplexPermission(Function<ServicePermissions, Boolean> permissionCheck, String description) {
		this.permissionCheck = permissionCheck;
		this.description = description;
	}

	/**
	 * True if the given basic permissions satisfy this combined permission.
	 */
	public boolean hasPermission(ServicePermissions servicePermissions) {
		return permissionCheck.apply(servicePermissions);
	}

	/**
	 * Human-readable explanation of which basic permissions are required.
	 */
	public String getDescription() {
		return description;
	}
}
