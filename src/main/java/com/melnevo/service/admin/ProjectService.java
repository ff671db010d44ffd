package com.melnevo.service.admin;

import com.melnevo.service.base.ApiBase;

import java.util.List;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.StorageException;

/** Gives access to the projects of the server as the calling user sees them. */
public class ProjectService extends ApiBase {

	/** Returns the projects the user may view; those being deleted or reanalyzed only if requested. */
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// The calling user's permissions decide visibility. The two flags only add projects that
		// are being deleted or reanalyzed.
		return getPermissions().getVisibleProjects(includeDeleting, includeReanalyzing);
	}
}
