package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;

/** The global, per-project and per-entity permissions assigned to one user or group (or merged for a user). */
public class PermissionAssignments implements Serializable {

	/**
	 * PermissionIndex stores these objects in serialized form, so changing fields or this number
	 * affects reading stored assignments.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All sets are changed in place; PermissionIndex writes the whole object back after each
	 * change.
	 */
	private final EnumSet<EGlobalPermission> globalPermissions = EnumSet.noneOf(EGlobalPermission.class);

	/**
	 * Project permissions by public project id. Public ids (unlike internal ids) survive a reanalysis of the project,
	 * which creates a new incarnation with a new internal id.
	 */
	private final HashMap<PublicProjectId, EnumSet<EProjectPermission>> projectPermissions = new HashMap<>();

	/** Basic permissions by {@link #basicKey(EBasicPermissionScope, String)}. */
	private final HashMap<String, EnumSet<EBasicPermission>> basicPermissions = new HashMap<>();

	/** Adds all permissions of the other assignments to these. */
	/* package */ void addAll(PermissionAssignments other) {
		globalPermissions.addAll(other.globalPermissions);
		// This goes through addProjectPermissions, so each project gets its own set here. Later
		// changes to these assignments never reach the other object's sets.
		other.projectPermissions.forEach((project, permissions) -> addProjectPermissions(project, permissions));
		// Copies into this object's own sets for the same reason.
		other.basicPermissions.forEach((key, permissions) -> basicPermissions
				.computeIfAbsent(key, k -> EnumSet.noneOf(EBasicPermission.class)).addAll(permissions));
	}

	/* package */ void addGlobalPermissions(Collection<EGlobalPermission> permissions) {
		globalPermissions.addAll(permissions);
	}

	/* package */ void addProjectPermissions(PublicProjectId projectId, Collection<EProjectPermission> permissions) {
		projectPermissions.computeIfAbsent(projectId, id -> EnumSet.noneOf(EProjectPermission.class))
				.addAll(permissions);
	}

	/* package */ void addBasicPermissions(EBasicPermissionScope scope, String entityName,
			Collection<EBasicPermission> permissions) {
		basicPermissions.computeIfAbsent(basicKey(scope, entityName), key -> EnumSet.noneOf(EBasicPermission.class))
				.addAll(permissions);
	}

	/** Removes all basic permissions on the entity; returns whether there were any. */
	/* package */ boolean removeBasicPermissions(EBasicPermissionScope scope, String entityName) {
		// This returns true even if the removed set was empty, e.g. after a grant of an empty
		// list.
		return basicPermissions.remove(basicKey(scope, entityName)) != null;
	}

	/* package */ boolean hasGlobalPermission(EGlobalPermission permission) {
		return globalPermissions.contains(permission);
	}

	/** Returns whether the permission is held for any of the public ids of the project. */
	/* package */ boolean hasProjectPermission(ProjectInfo project, EProjectPermission permission) {
		// Only public ids are looked up. A grant under any one of the project's public ids is
		// enough. With no public ids the result is false.
		return project.getPublicIds().stream().map(projectPermissions::get)
				.anyMatch(permissions -> permissions != null && permissions.contains(permission));
	}

	/** Returns whether the permission is held for any project. */
	/* package */ boolean hasProjectPermissionForAnyProject(EProjectPermission permission) {
		// Empty sets left by empty grants never match.
		return projectPermissions.values().stream().anyMatch(permissions -> permissions.contains(permission));
	}

	/* package */ boolean hasBasicPermission(EBasicPermissionScope scope, String entityName,
			EBasicPermission permission) {
		EnumSet<EBasicPermission> permissions = basicPermissions.get(basicKey(scope, entityName));
		return permissions != null && permissions.contains(permission);
	}

	/** Returns whether the permission is held for any entity of the scope. */
	/* package */ boolean hasBasicPermissionForAnyEntity(EBasicPermissionScope scope, EBasicPermission permission) {
		// An empty entity name yields the bare scope prefix. Example: scope ANALYSIS_PROFILES and
		// entity "Default" give the key "ANALYSIS_PROFILES/Default", which starts with
		// "ANALYSIS_PROFILES/". The slash stops one scope from matching another scope whose name
		// merely begins with the same letters.
		String prefix = basicKey(scope, "");
		return basicPermissions.entrySet().stream()
				.anyMatch(entry -> entry.getKey().startsWith(prefix) && entry.getValue().contains(permission));
	}

	private static String basicKey(EBasicPermissionScope scope, String entityName) {
		return scope.name() + "/" + entityName;
	}
}
