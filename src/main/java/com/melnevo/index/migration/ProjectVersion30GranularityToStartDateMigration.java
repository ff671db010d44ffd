package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 30: connectors no longer read their history in steps of a granularity
 * but from a start date. The granularity option is removed and the start date gets its default, empty for the
 * whole history.
 */
public final class ProjectVersion30GranularityToStartDateMigration {

	/** The removed option. */
	private static final String GRANULARITY_OPTION = "Granularity";

	/** The new option. */
	private static final String START_DATE_OPTION = "Start date";

	private ProjectVersion30GranularityToStartDateMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// Null types apply the migration to every connector.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, null, options -> {
			// Only connectors that had a granularity get the start date, and a start date they
			// already set is kept.
			if (options.remove(GRANULARITY_OPTION) != null) {
				ProjectConfigurationMigrationUtils.addOption(START_DATE_OPTION, "").accept(options);
			}
		});
	}
}
