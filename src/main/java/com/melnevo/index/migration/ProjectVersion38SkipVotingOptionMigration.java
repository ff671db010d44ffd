package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Migrates project configurations to versions 38 and 40: the negative option to skip voting becomes the positive
 * option to enable voting (see {@link ProjectVersion31BitbucketServerVotingOption}). Running it again changes nothing.
 */
public final class ProjectVersion38SkipVotingOptionMigration {

	/** The removed option. */
	private static final String SKIP_VOTING_OPTION = "Skip voting";

	private ProjectVersion38SkipVotingOptionMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, null, options -> {
			// Removing the old option is what makes a second run change nothing, because that run
			// finds no option to invert.
			JsonNode skipVoting = options.remove(SKIP_VOTING_OPTION);
			if (skipVoting != null) {
				// The value is inverted and kept as text. For example, "true" to skip becomes
				// "false" to vote, and any value other than "true" (ignoring case) enables voting.
				options.put(ProjectVersion31BitbucketServerVotingOption.VOTING_OPTION,
						Boolean.toString(!Boolean.parseBoolean(skipVoting.asText())));
			}
		});
	}
}
