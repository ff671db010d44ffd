package com.melnevo.service.servicenow;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.conqat.engine.index.shared.ProjectIdBase;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for the services related to the ServiceNow export.
 */
public final class ServiceNowServiceUtils {

	/**
	 * @return information about the Melnevo service instance that is relevant in the context of ServiceNow
	 */
	public static MelnevoInfoForServiceNow collectRelevantMelnevoInfo(IMelnevoServiceInfo serviceInfo,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// The name is wrapped, e.g. instance name "prod" becomes "Melnevo (prod)".
		var instanceName = String.format("Melnevo (%s)", serviceInfo.getServerConfiguration().getInstanceName());
		var url = BaseUrlOption.getBaseUrl(serverOptionIndex);
		return new MelnevoInfoForServiceNow(instanceName, url);
	}

	/**
	 * Validates a single ServiceNow export project ID. See the plural version of this method for more details.
	 */
	public static PublicProjectId validateServiceNowExportProjectId(ProjectIndex projectIndex,
			PublicProjectId configuringProject,
			String serviceNowExportProjectId) throws ServiceNowConfigurationException, StorageException {
		// Wraps the single ID in a one-entry map, so the result list holds exactly one ID or the
		// call throws.
		return validateServiceNowExportProjectIds(projectIndex,
				ListMap.of(serviceNowExportProjectId, List.of(configuringProject))).getFirst();
	}

	/**
	 * Checks if all the given ServiceNow export project IDs resolve to an actual project ID. Throws a
	 * {@link ServiceNowConfigurationException} listing all IDs that don't.
	 */
	public static List<PublicProjectId> validateServiceNowExportProjectIds(
			ProjectIndex projectIndex,
			ListMap<String, PublicProjectId> serviceNowExportProjectIdToConfiguringProjects)
			throws ServiceNowConfigurationException, StorageException {
		List<String> errors = new ArrayList<>();
		List<PublicProjectId> validatedExportProjectIds = new ArrayList<>();
		// All entries are checked before throwing so the exception lists every unresolved ID at
		// once, each with its configuring projects.
		for (var entry : serviceNowExportProjectIdToConfiguringProjects.entrySet()) {
			var serviceNowExportProjectId = entry.getKey();
			var validatedExportProjectId =
					tryValidateServiceNowExportProjectId(projectIndex, serviceNowExportProjectId).orElse(null);

			if (validatedExportProjectId == null) {
				var configuringProjects = entry.getValue();
				errors.add(String.format("'%s' (configured in %s)", entry.getKey(),
						StringUtils.join(configuringProjects, ", ")));
				continue;
			}
			validatedExportProjectIds.add(validatedExportProjectId);
		}
		if (!errors.isEmpty()) {
			throw new ServiceNowConfigurationException(
					"The following ServiceNow Export Project IDs do not match any project ID: " +
							String.join(", ", errors));
		}
		return validatedExportProjectIds;
	}


	/**
	 * Tries to convert a ServiceNow export project ID to a valid public id. Returns an empty optional if the project
	 * can't be resolved.
	 */
	public static Optional<PublicProjectId> tryValidateServiceNowExportProjectId(ProjectIndex projectIndex,
			String serviceNowExportProjectId)
			throws StorageException {
		// Only an ID that converts to a public project ID and resolves to an existing project is
		// accepted; other ID kinds yield empty even if they resolve.
		var convertedProjectId = ProjectIdBase.convert(serviceNowExportProjectId);
		if (convertedProjectId instanceof PublicProjectId && !projectIndex.tryResolveProject(convertedProjectId)
				.isEmpty()) {
			return Optional.of((PublicProjectId) convertedProjectId);
		}
		return Optional.empty();
	}

	private ServiceNowServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
