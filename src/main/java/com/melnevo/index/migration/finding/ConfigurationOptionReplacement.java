package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Moves the value of an option to an option of another name and/or analysis group, overwriting the value there. A
 * missing target group is created in the quality indicator of the source group. Profiles without the source option
 * are left unchanged.
 */
public class ConfigurationOptionReplacement extends ConfigurationOptionMigrationBase {

	/** The name of the option that receives the value. */
	private final String newOptionName;

	/** The name of the analysis group that receives the value. */
	private final String newGroupName;

	/** Whether the old option is removed; if not, later migrations can still read it. */
	private final boolean removeOldOption;

	/** Constructor for renaming an option within its group. */
	public ConfigurationOptionReplacement(String oldOptionName, String newOptionName, String groupName) {
		// The argument order differs from the four-argument constructor: here the new name comes
		// before the group.
		this(oldOptionName, groupName, newOptionName, groupName);
	}

	/** Constructor that removes the old option. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldGroupName, String newOptionName,
			String newGroupName) {
		this(oldOptionName, oldGroupName, newOptionName, newGroupName, true);
	}

	/** Constructor. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldGroupName, String newOptionName,
			String newGroupName, boolean removeOldOption) {
		super(oldOptionName, oldGroupName);
		this.newOptionName = newOptionName;
		this.newGroupName = newGroupName;
		this.removeOldOption = removeOldOption;
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		JsonNode value = options.get(optionName);
		if (value == null) {
			return;
		}
		// Removed first, so that a replacement with the same name and group keeps the option.
		if (removeOldOption) {
			options.remove(optionName);
		}
		// Looked up after the removal, so when the target is the source group it sees the option
		// already gone.
		ObjectNode newGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, newGroupName);
		if (newGroup == null) {
			// Reached only when the target group is missing. The source group exists, because the
			// base class found it.
			newGroup = createGroupNextToSourceGroup(analysisProfile);
		}
		// If the options field is missing or is not an object, it is replaced by a new empty
		// object.
		ObjectNode newOptions = newGroup.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode existing
				? existing
				: newGroup.putObject(AnalysisProfileMigrationUtils.OPTIONS);
		// Any value already held by the target option is overwritten.
		newOptions.set(newOptionName, value);
	}

	/** Appends the new group to the groups of the quality indicator that holds the source group. */
	private ObjectNode createGroupNextToSourceGroup(ObjectNode analysisProfile) {
		ObjectNode sourceGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, groupName);
		for (JsonNode qualityIndicator : AnalysisProfileMigrationUtils.getQualityIndicators(analysisProfile)) {
			if (qualityIndicator.get(AnalysisProfileMigrationUtils.ANALYSIS_GROUPS) instanceof ArrayNode groups
					&& groups.valueStream().anyMatch(group -> group == sourceGroup)) {
				ObjectNode newGroup = groups.addObject();
				newGroup.put(AnalysisProfileMigrationUtils.NAME, newGroupName);
				newGroup.putObject(AnalysisProfileMigrationUtils.OPTIONS);
				return newGroup;
			}
		}
		// At this point the old option may already have been removed from the profile.
		throw new IllegalStateException("Group " + groupName + " is in no quality indicator");
	}
}
