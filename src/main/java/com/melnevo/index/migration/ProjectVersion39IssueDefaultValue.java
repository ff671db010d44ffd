package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to versions 39 and 41: an empty issue id pattern of a repository connector, which
 * found no issue in commit messages, is replaced by the default pattern. Running it again changes nothing.
 */
public final class ProjectVersion39IssueDefaultValue {

	/** The option that extracts issue ids from commit messages. */
	private static final String ISSUE_ID_PATTERN_OPTION = "Issue ID pattern";

	/** The default pattern: ids such as {@code PROJ-123}. */
	private static final String DEFAULT_ISSUE_ID_PATTERN = "([A-Z][A-Z0-9]*-\\d+)";

	private ProjectVersion39IssueDefaultValue() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				ProjectConfigurationMigrationUtils.GIT_REPOSITORY_TYPES, options -> {
					// The has check keeps connectors that lack the option from gaining it. isBlank
					// also catches patterns of only whitespace. After one run the pattern is the
					// non-blank default, so a rerun changes nothing.
					if (options.has(ISSUE_ID_PATTERN_OPTION) && options.get(ISSUE_ID_PATTERN_OPTION).asText().isBlank()) {
						options.put(ISSUE_ID_PATTERN_OPTION, DEFAULT_ISSUE_ID_PATTERN);
					}
				});
	}
}
