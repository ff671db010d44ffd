package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Base class of analysis profile migrations that change an option of one analysis group. Profiles without the group,
 * or whose group has no options, are left unchanged.
 */
public abstract class ConfigurationOptionMigrationBase implements IJsonMigration {

	/** The name of the option that is migrated. */
	protected final String optionName;

	/** The name of the analysis group that holds the option. */
	protected final String groupName;

	/** The options of the group, set while {@link #doMigrateJson(ObjectNode)} runs. */
	protected ObjectNode options;

	/** Constructor. */
	protected ConfigurationOptionMigrationBase(String optionName, String groupName) {
		this.optionName = optionName;
		this.groupName = groupName;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Synchronized because {@link #options} holds the state of one run and instances are shared, e.g. in static
	 * lists of migrations.
	 */
	@Override
	public synchronized void migrateJson(ObjectNode analysisProfile) {
		ObjectNode group = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, groupName);
		// Missing groups and options fields that are absent or not objects are skipped, so
		// subclasses never see a null options field.
		if (group == null || !(group.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode groupOptions)) {
			return;
		}
		options = groupOptions;
		// finally clears options even if the subclass throws, so a shared instance holds no
		// reference to the previous profile.
		try {
			doMigrateJson(analysisProfile);
		} finally {
			options = null;
		}
	}

	/** Migrates the profile; {@link #options} holds the options of the group. */
	protected abstract void doMigrateJson(ObjectNode analysisProfile);
}
