package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Migrates project configurations to version 37, which replaces the option "Non-branched mode" of the connectors by
 * its positive form "Enable branch analysis" (still an option of today's repository connectors): a connector in
 * non-branched mode gets branch analysis disabled, any other one enabled.
 */
public final class ProjectVersion37NonBranchedModeMigration {

	/** The removed option; {@code true} means that only the default branch is analysed. */
	private static final String NON_BRANCHED_MODE_OPTION = "Non-branched mode";

	/** The new option. */
	private static final String BRANCH_ANALYSIS_OPTION = "Enable branch analysis";

	private ProjectVersion37NonBranchedModeMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// Unlike the type-restricted migrations, this passes null instead of a set of types, as
		// versions 38, 42 and 47 also do.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, null, options -> {
			// remove reads and drops the old option in one step. A connector without the old
			// option gets no new one.
			JsonNode nonBranchedMode = options.remove(NON_BRANCHED_MODE_OPTION);
			if (nonBranchedMode != null) {
				// parseBoolean is true only for "true", ignoring case, so "true" becomes "false"
				// and any other value enables branch analysis.
				options.put(BRANCH_ANALYSIS_OPTION, Boolean.toString(!Boolean.parseBoolean(nonBranchedMode.asText())));
			}
		});
	}
}
