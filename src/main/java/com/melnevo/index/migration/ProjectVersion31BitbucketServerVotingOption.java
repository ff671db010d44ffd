package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 31: voting of the Bitbucket Server connector on pull requests can be
 * turned off by a new option. Existing connectors voted before, so it is added as enabled.
 */
public final class ProjectVersion31BitbucketServerVotingOption {

	/** The new option. */
	static final String VOTING_OPTION = "Enable voting";

	private ProjectVersion31BitbucketServerVotingOption() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// Matches the Bitbucket Server type as named before version 49. The value is the string
		// "true", since options are stored in string form, and connectors that already set the
		// option keep it.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				Set.of(ProjectConfigurationMigrationUtils.BITBUCKET_SERVER),
				ProjectConfigurationMigrationUtils.addOption(VOTING_OPTION, "true"));
	}
}
