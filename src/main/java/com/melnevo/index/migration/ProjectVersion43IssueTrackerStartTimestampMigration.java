package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 43, which adds a start timestamp to the issue tracker connectors.
 * The new option gets its default, empty for the whole history.
 */
public final class ProjectVersion43IssueTrackerStartTimestampMigration {

	/** The types of the issue tracker connectors. */
	private static final Set<String> ISSUE_TRACKER_TYPES = Set.of("Jira", "Azure DevOps Boards",
			ProjectConfigurationMigrationUtils.POLARION, "Redmine", "GitHub Issues", "GitLab Issues");

	private ProjectVersion43IssueTrackerStartTimestampMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// Only the six issue tracker types get the option. Polarion comes from the shared
		// constant, so it matches the type name used by version 34.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, ISSUE_TRACKER_TYPES,
				ProjectConfigurationMigrationUtils.addOption("Start timestamp", ""));
	}
}
