package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Removes an option from an analysis group of a profile. */
public class ConfigurationOptionDeletion extends ConfigurationOptionMigrationBase {

	/** Constructor. */
	public ConfigurationOptionDeletion(String optionName, String groupName) {
		super(optionName, groupName);
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		// options is set by the base class for this run only. Removing an absent option changes
		// nothing.
		options.remove(optionName);
	}
}
