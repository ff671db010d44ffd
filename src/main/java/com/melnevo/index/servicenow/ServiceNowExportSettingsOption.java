package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Project option with the settings of the export of a project's data to ServiceNow. It is stored in the
 * {@link ProjectOptionIndex} under {@code <p>:}{@value #OPTION_ID}; a project without it does not export.
 */
public class ServiceNowExportSettingsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "service-now.export";

	/** Whether the project's vulnerabilities are exported to ServiceNow. */
	@JsonProperty("vulnerabilitiesExportEnabled")
	public boolean vulnerabilitiesExportEnabled = false;

	/** Returns the option set for the project, or the default (export disabled) if none is set. */
	public static ServiceNowExportSettingsOption getInstance(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		ServiceNowExportSettingsOption option = ProjectOptionRegistry.getInstance().getOption(
				ProjectOptionRegistry.PROJECT_SCOPE, OPTION_ID, null, ServiceNowExportSettingsOption.class,
				projectOptionIndex);
		// A project without the option gets a fresh instance with export disabled, so callers
		// never receive null.
		if (option == null) {
			return new ServiceNowExportSettingsOption();
		}
		return option;
	}

	/** Returns whether the project's vulnerabilities are exported to ServiceNow. */
	public boolean isVulnerabilitiesExportEnabled() {
		return vulnerabilitiesExportEnabled;
	}
}
