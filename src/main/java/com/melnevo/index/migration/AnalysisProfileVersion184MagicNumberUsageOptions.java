package com.melnevo.index.migration;

import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Migrates analysis profiles to version 184, which gives the ABAP magic number usage check its options: every group
 * that configures the check gets the options it lacks, with their defaults.
 */
public class AnalysisProfileVersion184MagicNumberUsageOptions implements IJsonMigration {

	/** The id of the magic number usage check, under which groups configure its findings. */
	private static final String CHECK_ID = "cqse-abap-magic-number-usage-check";

	/** The new options and their default values. */
	private static final Map<String, String> DEFAULT_OPTIONS = Map.of(//
			"Allowed literals", multiValue(List.of("0", "1")), //
			"Allowed variables", multiValue(List.of("sy-subrc", "sy-tabix", "sy-dbcnt", "sy-ucomm")));

	/**
	 * Only adds options that are missing, so running it again on a migrated profile changes
	 * nothing.
	 */
	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		for (ObjectNode group : AnalysisProfileMigrationUtils.getAnalysisGroups(analysisProfile)) {
			// Groups whose options are not an object, or that do not configure the check, are left
			// unchanged.
			if (group.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode options && options.has(CHECK_ID)) {
				DEFAULT_OPTIONS.forEach((name, value) -> {
					// A value the group already set is kept, even if it differs from the default.
					if (!options.has(name)) {
						options.put(name, value);
					}
				});
			}
		}
	}

	/** Returns the stored form of a list option. */
	private static String multiValue(List<String> values) {
		// Joins the values with the multi-value delimiter, e.g. "0" and "1" become one string
		// holding both.
		return StringUtils.concatWithEscapeCharacter(values, CollectionUtils.MULTI_VALUE_DELIMITER);
	}
}
