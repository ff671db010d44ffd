/*
 * Collects the primary public IDs of all projects visible to the caller whose project options
 * enable vulnerability export. Each visible project has its own storage system and option index
 * opened in turn, so the work grows with the number of visible projects.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/** Service listing the projects for which the ServiceNow export is enabled. */
@Path("api/service-now/export")
public class ServiceNowExportInfoService extends ApiBase implements IServiceNowExportInfoService {

	@Override
	public List<PublicProjectId> getProjectsWithServiceNowExportEnabled() throws StorageException {
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects(false, false);
		List<PublicProjectId> projectIds = new ArrayList<>();
		for (ProjectInfo projectInfo : visibleProjects) {
			// Each project's options live in that project's own storage system, so the storage
			// system is looked up per project rather than taken from the request.
			ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo);
			ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class,
					null);
			ServiceNowExportSettingsOption serviceNowExportSettings = ServiceNowExportSettingsOption.getInstance(
					projectOptionIndex);
			if (serviceNowExportSettings.isVulnerabilitiesExportEnabled()) {
				// IDs keep the order of the visible-project list. If no visible project has the
				// export enabled, the result is an empty list.
				projectIds.add(projectInfo.getPrimaryPublicId());
			}
		}
		return projectIds;
	}

}
