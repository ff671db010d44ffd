package com.melnevo.core.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import jakarta.ws.rs.ForbiddenException;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * The permissions of the user of a service call. An administrator has every permission. The {@code check...}
 * methods refuse with a {@link ForbiddenException} (HTTP 403).
 */
public class ServicePermissions {

	private final UserPermissions userPermissions;

	/** The project of the service call, {@code null} outside of a project. */
	private final @Nullable IProjectId projectId;

	private final ProjectIndex projectIndex;

	private final PermissionIndex permissionIndex;

	/** Constructor. */
	public ServicePermissions(UserPermissions userPermissions, @Nullable IProjectId projectId,
			ProjectIndex projectIndex, PermissionIndex permissionIndex) {
		this.userPermissions = userPermissions;
		this.projectId = projectId;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Returns whether the user holds the global permission. */
	public boolean userHasGlobalPermission(EGlobalPermission permission) {
		// Administrators pass every check without any assignment.
		return userPermissions.isAdministrator() || userPermissions.assignments().hasGlobalPermission(permission);
	}

	/** Refuses unless the user holds the global permission. */
	public void checkGlobalPermission(EGlobalPermission permission) {
		if (!userHasGlobalPermission(permission)) {
			throw forbidden("the global permission " + permission);
		}
	}

	/** Returns whether the user holds the permission for the project; {@code false} for an unknown project. */
	public boolean userHasProjectPermission(IProjectId projectId, EProjectPermission permission)
			throws StorageException {
		// This returns before the project is resolved, so an administrator gets true even for an
		// unknown project id.
		if (userPermissions.isAdministrator()) {
			return true;
		}
		Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
		// An unknown project yields false for everyone else.
		return project.isPresent() && userPermissions.assignments().hasProjectPermission(project.get(), permission);
	}

	/** Refuses unless the user holds the permission for the project. */
	public void checkProjectPermission(IProjectId projectId, EProjectPermission permission) throws StorageException {
		if (!userHasProjectPermission(projectId, permission)) {
			throw forbidden("the permission " + permission + " for project " + projectId);
		}
	}

	/** Returns whether the user holds the permission on the named entity of the scope. */
	public boolean userHasBasicPermission(EBasicPermissionScope scope, String entityName,
			EBasicPermission permission) {
		return userPermissions.isAdministrator()
				|| userPermissions.assignments().hasBasicPermission(scope, entityName, permission);
	}

	/** Refuses unless the user holds the permission on the named entity of the scope. */
	public void checkBasicPermission(EBasicPermissionScope scope, String entityName, EBasicPermission permission) {
		if (!userHasBasicPermission(scope, entityName, permission)) {
			throw forbidden("the permission " + permission + " for " + entityName + " (" + scope + ")");
		}
	}

	/** Refuses unless the user may flag red findings of the project of the service call. */
	public void checkEditRedBlacklistFindings() throws StorageException {
		// Outside of a project, getProjectId fails its assertion instead of refusing with 403.
		checkProjectPermission(getProjectId(), EProjectPermission.EXCLUDE_RED_FINDINGS);
	}

	/** Refuses unless the user may flag yellow findings of the project of the service call. */
	public void checkEditYellowBlacklistFindings() throws StorageException {
		checkProjectPermission(getProjectId(), EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
	}

	/** Returns the projects the user may view, without those being deleted. */
	public List<ProjectInfo> getVisibleProjects() throws StorageException {
		return getVisibleProjects(false, true);
	}

	/** Returns the projects the user may view; projects being deleted or reanalyzed only if requested. */
	public List<ProjectInfo> getVisibleProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// A deleting project appears only with includeDeleting; that first filter alone decides
		// its fate. With includeReanalyzing false, a project that is reanalyzed but not deleted is
		// dropped. The default call keeps reanalyzed projects and drops deleting ones.
		return projectIndex.getAllProjectInfos().stream()
				.filter(project -> includeDeleting || !project.isDeleting())
				.filter(project -> includeReanalyzing || project.isDeleting() || !project.isDeletingOrReanalyzing())
				.filter(project -> userPermissions.isAdministrator() || userPermissions.assignments()
						.hasProjectPermission(project, EProjectPermission.VIEW))
				.toList();
	}

	/** Creates a modifier that changes permission assignments on behalf of the user. */
	public PermissionModifier createPermissionModifier() {
		// The username may be null; the modifier then refuses to make anyone an owner.
		return new PermissionModifier(permissionIndex, userPermissions.username());
	}

	/** Whether the user may configure users or groups, edit global notification settings or create backups. */
	public boolean mayAccessAdminPerspective() {
		return userHasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| userHasGlobalPermission(EGlobalPermission.CREATE_GROUPS)
				|| userHasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
				|| userHasGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Whether the user may configure projects, analysis profiles or metric threshold configurations or edit the
	 * external findings or metrics schemas.
	 */
	public boolean mayAccessProjectsPerspective() {
		return mayConfigureProjects() || mayConfigureAnalysisProfiles()
				|| userHasGlobalPermission(EGlobalPermission.CREATE_METRICS_THRESHOLD_CONFIGURATIONS)
				|| userHasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
				|| userHasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Whether the user may create analysis profiles or view any existing one. */
	public boolean mayConfigureAnalysisProfiles() {
		// View permission on a single profile is enough.
		return userHasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES) || userPermissions.assignments()
				.hasBasicPermissionForAnyEntity(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicPermission.VIEW);
	}

	/**
	 * Whether the user may access the audit perspective, which requires audit support in the licence. No licence is
	 * installed on this server, so nobody may.
	 */
	public boolean mayAccessAuditPerspective() {
		// This is a constant, regardless of the user's permissions, even for administrators.
		return false;
	}

	/** Whether the user may view the system status or access the administrative services. */
	public boolean mayRetrieveGlobalAnalysisProgress() {
		return userHasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
				|| userHasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Whether the user may create projects or view any existing project. */
	public boolean mayConfigureProjects() {
		// View permission on a single project is enough. Administrators pass through the global
		// check.
		return userHasGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
				|| userPermissions.assignments().hasProjectPermissionForAnyProject(EProjectPermission.VIEW);
	}

	/** Whether the user may create accounts of external tools or edit any existing one. */
	public boolean mayConfigureExternalCredentials() {
		// Edit permission on a single account is enough.
		return userHasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_ACCOUNTS) || userPermissions.assignments()
				.hasBasicPermissionForAnyEntity(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, EBasicPermission.EDIT);
	}

	/** Whether the user may create users or groups. */
	public boolean mayViewAuthenticationServers() {
		return userHasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| userHasGlobalPermission(EGlobalPermission.CREATE_GROUPS);
	}

	private IProjectId getProjectId() {
		// The field is nullable, so every project-scoped check needs the service call to have a
		// project.
		CCSMAssert.isNotNull(projectId, "The service call has no project.");
		return projectId;
	}

	private ForbiddenException forbidden(String missingPermission) {
		// The message names the user, or says the call was anonymous.
		String user = userPermissions.username() == null ? "An anonymous user" : "User " + userPermissions.username();
		return new ForbiddenException(user + " lacks " + missingPermission + ".");
	}
}
