package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/** Removes a global option, i.e. an option of the profile itself. Profiles without it are left unchanged. */
public class GlobalOptionDeletion implements IJsonMigration {

	/** The name of the option that is removed. */
	private final String optionName;

	/** Constructor. */
	public GlobalOptionDeletion(String optionName) {
		this.optionName = optionName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// Profiles whose options are missing or not a JSON object are skipped; no options object
		// is created for them.
		if (analysisProfile.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode options) {
			options.remove(optionName);
		}
	}
}
