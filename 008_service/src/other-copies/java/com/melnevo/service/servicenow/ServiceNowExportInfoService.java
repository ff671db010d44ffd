/*
 * Answers a request for the projects the caller can see whose settings enable the vulnerabilities
 * export to ServiceNow, together with this instance's name and base URL. Each visible project's
 * option index is read in turn. Enabled projects are grouped by their configured export project
 * ID. The whole group is then validated in one pass, so a single configuration error lists every
 * unresolvable ID at once.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.ListMap;

/**
 * Provides information about the visible projects where ServiceNow export is enabled, together with information
 * about this Melnevo instance.
 */
@Path("api/service-now/export")
public class ServiceNowExportInfoService extends ApiBase implements IServiceNowExportInfoService {

	@Override
	public ServiceNowExportInfoResponse getProjectsWithServiceNowExportEnabled()
			throws StorageException, ServiceNowConfigurationException {
		var visibleProjects = getPermissions().getVisibleProjects(false, true);
		var projectIndex = openGlobalIndex(ProjectIndex.class);
		// Keyed by the configured export project ID, so several projects pointing at the same ID
		// share one entry and are listed together in its error message.
		var serviceNowExportProjectIdToConfiguringProjects = new ListMap<String, PublicProjectId>();

		for (ProjectInfo projectInfo : visibleProjects) {
			var projectStorageSystem = getProjectStorageSystem(projectInfo);
			var projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);
			var settings = ServiceNowExportSettingsOption.getInstance(projectOptionIndex);
			if (!settings.isVulnerabilitiesExportEnabled()) {
				continue;
			}

			serviceNowExportProjectIdToConfiguringProjects.add(settings.getServiceNowExportProjectId(),
					projectInfo.getPrimaryPublicId());
		}

		// Throws ServiceNowConfigurationException if any key fails to resolve to a project;
		// otherwise yields one public ID per distinct key.
		var validatedProjectIds =
				ServiceNowServiceUtils.validateServiceNowExportProjectIds(projectIndex,
						serviceNowExportProjectIdToConfiguringProjects);

		var serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		var instanceInfo = ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex);
		return new ServiceNowExportInfoResponse(instanceInfo, validatedProjectIds);
	}

}
