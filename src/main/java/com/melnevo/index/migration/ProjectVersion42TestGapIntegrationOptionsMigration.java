package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Migrates project configurations to version 42, which splits the voting of connectors into integrations: the
 * findings integration takes over the setting of the voting option, and the new test gap integration is added turned
 * off.
 */
public final class ProjectVersion42TestGapIntegrationOptionsMigration {

	private ProjectVersion42TestGapIntegrationOptionsMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, null, options -> {
			// get, not remove: the voting option stays in place.
			JsonNode voting = options.get(ProjectVersion31BitbucketServerVotingOption.VOTING_OPTION);
			if (voting != null) {
				// The findings integration copies the voting value as text. Connectors without a
				// voting option get neither integration option.
				ProjectConfigurationMigrationUtils.addOption("Enable findings integration", voting.asText())
						.accept(options);
				ProjectConfigurationMigrationUtils.addOption("Enable test gap integration", "false").accept(options);
			}
		});
	}
}
