package com.melnevo.index.migration;

import java.util.List;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Migrates project configurations to version 37, which drops the switch between branched and non-branched mode of
 * the connectors: a connector in non-branched mode (branch analysis disabled) is limited to its default branch by its
 * branch filter instead.
 */
public final class ProjectVersion37NonBranchedModeMigration {

	/** The removed option; {@code false} means non-branched mode. */
	private static final String BRANCH_ANALYSIS_OPTION = "Enable branch analysis";

	/** The option that limits the analysed branches. */
	private static final String INCLUDED_BRANCHES_OPTION = "Included branches";

	/** The option that names the default branch. */
	private static final String DEFAULT_BRANCH_OPTION = "Default branch name";

	private ProjectVersion37NonBranchedModeMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, null, options -> {
			JsonNode branchAnalysis = options.remove(BRANCH_ANALYSIS_OPTION);
			if (branchAnalysis != null && !Boolean.parseBoolean(branchAnalysis.asText())
					&& options.hasNonNull(DEFAULT_BRANCH_OPTION)) {
				options.put(INCLUDED_BRANCHES_OPTION, StringUtils.concatWithEscapeCharacter(
						List.of(options.get(DEFAULT_BRANCH_OPTION).asText()), CollectionUtils.MULTI_VALUE_DELIMITER));
			}
		});
	}
}
