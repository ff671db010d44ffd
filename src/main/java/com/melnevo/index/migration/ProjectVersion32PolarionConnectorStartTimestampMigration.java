package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 32: the start date of the Polarion connector becomes its start
 * timestamp.
 */
public final class ProjectVersion32PolarionConnectorStartTimestampMigration {

	private ProjectVersion32PolarionConnectorStartTimestampMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// The value moves over unconverted. A start timestamp already present is overwritten by
		// the start date.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				Set.of(ProjectConfigurationMigrationUtils.POLARION),
				ProjectConfigurationMigrationUtils.renameOption("Start date", "Start timestamp"));
	}
}
