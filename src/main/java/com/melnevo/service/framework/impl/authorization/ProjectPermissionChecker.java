package com.melnevo.service.framework.impl.authorization;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.ProjectIdBase;
import org.conqat.engine.persistence.store.StorageException;

/** Checks {@link RequiresProjectPermission}: the user needs all its permissions for the {@code project}. */
/* package */ class ProjectPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresProjectPermission> {

	/** The path parameter that names the project. */
	private static final String PROJECT_PATH_PARAMETER = "project";

	/** Constructor. */
	/* package */ ProjectPermissionChecker() {
		super(RequiresProjectPermission.class);
	}

	@Override
	protected void checkPermission(RequiresProjectPermission annotation) throws StorageException {
		// The project always comes from the path parameter "project"; when no project is named,
		// nothing is checked.
		for (String project : getPathOrQueryParameters(PROJECT_PATH_PARAMETER, "")) {
			// Converted once per project, then reused for each permission.
			IProjectId projectId = ProjectIdBase.convert(project);
			for (EProjectPermission permission : annotation.value()) {
				serviceInfo.getPermissions().checkProjectPermission(projectId, permission);
			}
		}
	}
}
