package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 29: the Azure DevOps Boards connector imports more kinds of work item
 * links, chosen by a new option whose default takes the parent, child and related links.
 */
public final class ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration {

	/** The new option. */
	private static final String LINK_TYPES_OPTION = "Work item link types";

	/** The default value of the new option. */
	private static final String DEFAULT_LINK_TYPES = "Parent,Child,Related";

	/**
	 * The class only exposes migrate.
	 */
	private ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// Only connectors of the exact type "Azure DevOps Boards" are touched. Ones that already
		// set the option keep their value, and the default is one comma-separated string.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, Set.of("Azure DevOps Boards"),
				ProjectConfigurationMigrationUtils.addOption(LINK_TYPES_OPTION, DEFAULT_LINK_TYPES));
	}
}
