package com.melnevo.core.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.ProjectIdBase;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods around permissions. */
public class PermissionUtils {

	private PermissionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the primary public ids of the requested projects (any public or internal id) the user may view;
	 * unknown and invisible projects are skipped. Without requested projects, returns those of all visible projects.
	 */
	public static List<PublicProjectId> getVisibleProjectIds(GlobalStorageSystem globalStorageSystem,
			ServicePermissions permissions, List<String> requestedProjectIds) throws StorageException {
		// Without requested ids, the result follows the order of the visible projects and leaves
		// out those being deleted.
		if (requestedProjectIds.isEmpty()) {
			return permissions.getVisibleProjects().stream().map(ProjectInfo::getPrimaryPublicId).toList();
		}
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		List<PublicProjectId> result = new ArrayList<>();
		for (String requestedProjectId : requestedProjectIds) {
			// A request may name a project by any public or internal id. Ids that do not resolve
			// are skipped.
			Optional<ProjectInfo> project = projectIndex.tryResolveProject(ProjectIdBase.convert(requestedProjectId));
			// Several ids of one project collapse to its primary public id. Duplicates are
			// dropped, and the result keeps the request order.
			if (project.isPresent() && !result.contains(project.get().getPrimaryPublicId()) && permissions
					.userHasProjectPermission(project.get().getInternalId(), EProjectPermission.VIEW)) {
				result.add(project.get().getPrimaryPublicId());
			}
		}
		return result;
	}
}
