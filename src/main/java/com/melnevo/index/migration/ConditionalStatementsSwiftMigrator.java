package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Migrates Swift analysis profiles to version 179: the option of the SwiftLint rule on returns in conditional
 * statements takes the snake-case name of SwiftLint's configuration key.
 */
public final class ConditionalStatementsSwiftMigrator {

	/** The old name of the option. */
	private static final String OLD_OPTION_NAME = "conditional_returns_on_newline.ifOnly";

	/** The new name of the option. */
	private static final String NEW_OPTION_NAME = "conditional_returns_on_newline.if_only";

	private ConditionalStatementsSwiftMigrator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the profile; the given text itself if nothing changes. */
	public static String migrate(String json) throws MigrationException {
		// Profiles without Swift are returned unparsed and unchanged.
		if (!AnalysisProfileMigrationUtils.getLanguagesInUseJson(json).contains("SWIFT")) {
			return json;
		}
		ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
		// The profile is migrated in place, so this copy is the baseline that shows whether
		// anything changed.
		ObjectNode original = profile.deepCopy();
		AnalysisProfileMigrationUtils.replaceOptionInAllGroups(OLD_OPTION_NAME, NEW_OPTION_NAME).migrateJson(profile);
		// When nothing changed, the given text is returned as is instead of a re-serialized form.
		if (profile.equals(original)) {
			return json;
		}
		return JsonUtils.serializeToJSON(profile);
	}
}
