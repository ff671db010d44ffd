package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/**
 * Migrates project configurations to version 46, which gives the ABAP connectors a partition pattern option. It
 * gets its default, which takes the whole path as partition.
 */
public final class ProjectVersion46ABAPDefaultPartitionPatternMigration {

	/** The default value of the new option. */
	private static final String DEFAULT_PARTITION_PATTERN = "(.*)";

	private ProjectVersion46ABAPDefaultPartitionPatternMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// The type name is taken from the enum's readable name, so it matches however that enum
		// names the ABAP connector. "(.*)" captures the whole path as its only group.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				Set.of(ERepositoryConnector.ABAP_GIT.getReadableName()),
				ProjectConfigurationMigrationUtils.addOption("Partition pattern", DEFAULT_PARTITION_PATTERN));
	}
}
