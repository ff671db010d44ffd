package com.melnevo.index.migration.finding;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Migrations of the findings of a tool, driven by a data file that describes the tool's findings as of a profile
 * version: {@code <location><version>.tsv} on the class path of the given class (so that a tool brings its own data).
 * Each line holds one finding as four tab-separated columns: its id, its readable name, its quality indicator and its
 * analysis group. Empty lines and lines starting with {@code #} are skipped.
 */
public final class DataDrivenFindingMigration {

	/** Prefix of comment lines in the data files. */
	private static final String COMMENT_PREFIX = "#";

	private DataDrivenFindingMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the migration that moves each finding of the data file into its analysis group and quality indicator,
	 * wherever the profile has it; missing groups and quality indicators are created. The findings are found in the
	 * profile by id if {@code findingsIdentifiedById}, otherwise by readable name.
	 */
	public static IJsonMigration migrateQualityIndicatorAndCategory(Class<?> resourceContext, String location,
			int version, boolean findingsIdentifiedById) {
		// The file is read once, when the migration is built, so a malformed line fails here
		// rather than during profile migration.
		List<FindingData> findings = readFindings(resourceContext, location, version);
		return analysisProfile -> {
			for (FindingData finding : findings) {
				// The same data file serves profiles keyed by id and profiles keyed by readable
				// name.
				String optionName = findingsIdentifiedById ? finding.id() : finding.readableName();
				moveFinding(analysisProfile, optionName, finding.qualityIndicator(), finding.group());
			}
		};
	}

	/** Returns the migrations that rename each finding of the data file in its group from readable name to id. */
	public static List<IJsonMigration> migrateFromReadableNameToIds(Class<?> resourceContext, String location,
			int version) {
		List<IJsonMigration> migrations = new ArrayList<>();
		for (FindingData finding : readFindings(resourceContext, location, version)) {
			// Renames within the group and removes the readable name. This uses the three-argument
			// constructor, so the group appears once.
			migrations.add(new ConfigurationOptionReplacement(finding.readableName(), finding.id(), finding.group()));
		}
		return migrations;
	}

	/** Reads the data file of the version. */
	private static List<FindingData> readFindings(Class<?> resourceContext, String location, int version) {
		// For example, location "findings/v" with version 3 reads "findings/v3.tsv".
		Resource resource = Resource.of(resourceContext, location + version + ".tsv");
		List<FindingData> findings = new ArrayList<>();
		for (String line : resource.getLines()) {
			// Only lines whose first character is # are comments. An indented # line is parsed as
			// data.
			if (line.isBlank() || line.startsWith(COMMENT_PREFIX)) {
				continue;
			}
			// split drops trailing empty strings, so a line whose last column is empty yields
			// three columns and is rejected. A tab inside a value also breaks the count.
			String[] columns = line.split("\t");
			if (columns.length != 4) {
				throw new IllegalArgumentException("Expected 4 tab-separated columns in " + resource + ": " + line);
			}
			findings.add(new FindingData(columns[0], columns[1], columns[2], columns[3]));
		}
		return findings;
	}

	/**
	 * Moves the option from every group that has it, other than the target group, into the target group of the
	 * target quality indicator. The value moved last wins.
	 */
	private static void moveFinding(ObjectNode analysisProfile, String optionName, String qualityIndicatorName,
			String groupName) {
		ObjectNode target = null;
		for (JsonNode qualityIndicator : analysisProfile.path(AnalysisProfileMigrationUtils.QUALITY_INDICATORS)) {
			for (JsonNode group : qualityIndicator.path(AnalysisProfileMigrationUtils.ANALYSIS_GROUPS)) {
				// A target must match both the quality indicator name and the group name. A
				// same-named group under another quality indicator is treated as a source. If
				// several groups match, the last one wins.
				if (qualityIndicatorName.equals(qualityIndicator.path(AnalysisProfileMigrationUtils.NAME).asText())
						&& groupName.equals(group.path(AnalysisProfileMigrationUtils.NAME).asText())) {
					target = (ObjectNode) group;
				}
			}
		}
		// The target is created only once a source is found, so profiles without the finding gain
		// no empty group.
		for (ObjectNode group : AnalysisProfileMigrationUtils.getAnalysisGroups(analysisProfile)) {
			// The identity check keeps the target from being emptied into itself.
			if (group == target || !(group.get(AnalysisProfileMigrationUtils.OPTIONS) instanceof ObjectNode options)
					|| !options.has(optionName)) {
				continue;
			}
			if (target == null) {
				target = createGroup(analysisProfile, qualityIndicatorName, groupName);
			}
			// remove returns the value, so the option leaves its source. With several sources, the
			// last one iterated overwrites the others.
			AnalysisProfileMigrationUtils.getOrCreateOptions(target).set(optionName, options.remove(optionName));
		}
	}

	/** Returns the quality indicators of the profile, adding an empty array if it has none. */
	private static ArrayNode getOrCreateQualityIndicators(ObjectNode analysisProfile) {
		ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(analysisProfile);
		// A profile without quality indicators gets an empty array, so a new quality indicator can
		// be appended to it.
		if (qualityIndicators == null) {
			return analysisProfile.putArray(AnalysisProfileMigrationUtils.QUALITY_INDICATORS);
		}
		return qualityIndicators;
	}

	/** Adds an empty group to the quality indicator of the given name, which is added too if the profile lacks it. */
	private static ObjectNode createGroup(ObjectNode analysisProfile, String qualityIndicatorName, String groupName) {
		ObjectNode qualityIndicator = null;
		// Quality indicators are matched by name only, and the first match wins.
		for (JsonNode candidate : getOrCreateQualityIndicators(analysisProfile)) {
			if (qualityIndicatorName.equals(candidate.path(AnalysisProfileMigrationUtils.NAME).asText())) {
				qualityIndicator = (ObjectNode) candidate;
				break;
			}
		}
		if (qualityIndicator == null) {
			qualityIndicator = getOrCreateQualityIndicators(analysisProfile).addObject();
			qualityIndicator.put(AnalysisProfileMigrationUtils.NAME, qualityIndicatorName);
			// A new quality indicator gets an empty options object, like new groups do.
			qualityIndicator.putObject(AnalysisProfileMigrationUtils.OPTIONS);
		}
		// If the analysis groups field is missing or is not an array, it is replaced by a new
		// array.
		ArrayNode groups = qualityIndicator.get(AnalysisProfileMigrationUtils.ANALYSIS_GROUPS) instanceof ArrayNode array
				? array
				: qualityIndicator.putArray(AnalysisProfileMigrationUtils.ANALYSIS_GROUPS);
		// Always appends a group. moveFinding calls this only when it found no target, so a second
		// group of this name is not created there.
		ObjectNode group = groups.addObject();
		group.put(AnalysisProfileMigrationUtils.NAME, groupName);
		group.putObject(AnalysisProfileMigrationUtils.OPTIONS);
		return group;
	}

	/** One line of a data file. */
	private record FindingData(String id, String readableName, String qualityIndicator, String group) {
	}
}
