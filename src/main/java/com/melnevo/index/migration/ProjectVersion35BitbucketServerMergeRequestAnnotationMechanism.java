package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 35: the Bitbucket Server connector chooses how it annotates pull
 * requests. The new option gets its default, the mechanism used before.
 */
public final class ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism {

	/** The new option. */
	static final String ANNOTATION_MECHANISM_OPTION = "Merge request annotation mechanism";

	/**
	 * Throws so that the class cannot be instantiated, even by reflection.
	 */
	private ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// The option name is a constant because version 48 renames the values of this same option,
		// and "Default" is one of the values it renames.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				Set.of(ProjectConfigurationMigrationUtils.BITBUCKET_SERVER),
				ProjectConfigurationMigrationUtils.addOption(ANNOTATION_MECHANISM_OPTION, "Default"));
	}
}
