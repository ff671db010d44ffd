package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Renames a global option, i.e. an option of the profile itself, keeping its value. Profiles without the option are
 * left unchanged.
 */
public class GlobalOptionReplacement implements IJsonMigration {

	/** The old name of the option. */
	private final String oldOptionName;

	/** The new name of the option. */
	private final String newOptionName;

	/** Constructor. */
	public GlobalOptionReplacement(String oldOptionName, String newOptionName) {
		this.oldOptionName = oldOptionName;
		this.newOptionName = newOptionName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// The has check keeps profiles without the old option from gaining the new name with a
		// JSON null value.
		if (analysisProfile.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode options
				&& options.has(oldOptionName)) {
			JsonNode value = options.remove(oldOptionName);
			// A value already stored under the new name is overwritten by the old option's value.
			options.set(newOptionName, value);
		}
	}
}
