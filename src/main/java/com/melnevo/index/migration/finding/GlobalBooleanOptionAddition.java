package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Adds a new boolean global option, i.e. an option of the profile itself, with its default value in string form. A
 * profile that has the option already keeps its value.
 */
public class GlobalBooleanOptionAddition implements IJsonMigration {

	/** The name of the new option. */
	private final String optionName;

	/** The default value of the new option. */
	private final boolean defaultValue;

	/** Constructor. */
	public GlobalBooleanOptionAddition(String optionName, boolean defaultValue) {
		this.optionName = optionName;
		this.defaultValue = defaultValue;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		ObjectNode options = AnalysisProfileMigrationUtils.getOrCreateOptions(analysisProfile);
		// Only a missing option gets the default, so a value already set in the profile survives,
		// and running the migration twice changes nothing.
		if (!options.has(optionName)) {
			// The default is stored as the text "true" or "false", not as a JSON boolean.
			options.put(optionName, Boolean.toString(defaultValue));
		}
	}
}
