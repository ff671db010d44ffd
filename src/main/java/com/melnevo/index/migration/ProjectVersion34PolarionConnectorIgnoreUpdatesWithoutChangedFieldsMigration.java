package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 34: the Polarion connector can ignore work item updates that change
 * no field. The new option is added turned off, which keeps the former behaviour.
 */
public final class ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration {

	/**
	 * Throws so that the class cannot be instantiated, even by reflection.
	 */
	private ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// Only Polarion connectors get the option. The value is the text "false", not a JSON
		// boolean, so it has the same form as the option values written by the other migrations.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				Set.of(ProjectConfigurationMigrationUtils.POLARION),
				ProjectConfigurationMigrationUtils.addOption("Ignore updates without changed fields", "false"));
	}
}
