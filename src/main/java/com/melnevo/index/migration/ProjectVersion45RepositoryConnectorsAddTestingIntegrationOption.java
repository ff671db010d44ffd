package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 45, which adds to the repository connectors the option to add their
 * testing integration to the test data aggregator. It is added turned off, which keeps the former behaviour.
 */
public final class ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption {

	private ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// The option is restricted to GIT_REPOSITORY_TYPES. The value is the text "false", so the
		// testing integration stays out of the aggregator.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				ProjectConfigurationMigrationUtils.GIT_REPOSITORY_TYPES,
				ProjectConfigurationMigrationUtils.addOption("Add testing integration to test data aggregator", "false"));
	}
}
