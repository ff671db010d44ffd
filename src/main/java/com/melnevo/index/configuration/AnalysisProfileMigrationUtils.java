package com.melnevo.index.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.MigrationException;

/**
 * Reads the JSON form of analysis profiles for migrations. A profile is an object with {@code name},
 * {@code languages} and {@code tools} (arrays of enum names), the global {@code options} (option name to value) and
 * {@code qualityIndicators}: an array of objects with {@code name}, {@code options} and {@code analysisGroups}, each
 * group an object with {@code name} and {@code options}. Within a group, a finding is an option whose value is its
 * enablement, and a check option is an option of its own name.
 */
public final class AnalysisProfileMigrationUtils {

	/** Property of the profile that holds its quality indicators. */
	public static final String QUALITY_INDICATORS = "qualityIndicators";

	/** Property of a quality indicator that holds its analysis groups. */
	public static final String ANALYSIS_GROUPS = "analysisGroups";

	/** Property of a quality indicator or analysis group that holds its name. */
	public static final String NAME = "name";

	/** Property of a profile, quality indicator or analysis group that holds its options. */
	public static final String OPTIONS = "options";

	/** Name of the analysis group of code clones. */
	private static final String CODE_CLONES_GROUP = "Code Clones";

	/**
	 * Throws so that not even reflection can create an instance of this utility class.
	 */
	private AnalysisProfileMigrationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses the JSON text of an analysis profile. */
	public static ObjectNode getAnalysisProfileObjectNode(String json) throws MigrationException {
		try {
			// Valid JSON that is no object, such as an array or a number, falls through to the
			// failure below.
			if (JsonUtils.deserializeFromJson(json) instanceof ObjectNode profile) {
				return profile;
			}
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
		throw new MigrationException("The analysis profile is no JSON object");
	}

	/**
	 * Returns the names of the languages of the analysis profile in the given JSON text, in profile order. Fails if
	 * the profile has no language array.
	 */
	public static Set<String> getLanguagesInUseJson(String json) throws MigrationException {
		return getNamesOfArray(getAnalysisProfileObjectNode(json), "languages");
	}

	/** Returns the names of the tools of the analysis profile in the given JSON text. Fails if it has no tool array. */
	public static List<String> getToolsInUseJson(String json) throws MigrationException {
		// Duplicate tools have already collapsed in the set; the list is an unmodifiable copy.
		return List.copyOf(getNamesOfArray(getAnalysisProfileObjectNode(json), "tools"));
	}

	/** Returns the texts of the array property of the profile. Fails if the profile has no such array. */
	private static Set<String> getNamesOfArray(ObjectNode analysisProfile, String property) throws MigrationException {
		JsonNode array = analysisProfile.get(property);
		if (array == null || !array.isArray()) {
			throw new MigrationException("The analysis profile has no " + property);
		}
		Set<String> result = new LinkedHashSet<>();
		// Duplicate entries collapse to one, in first-occurrence order. Each element counts by its
		// text, so the number 3 gives "3".
		array.forEach(element -> result.add(element.asText()));
		return result;
	}

	/**
	 * Returns a modifiable copy of the texts of the array property of the profile (e.g. {@code "languages"}), in
	 * profile order; empty if the profile has no such array.
	 */
	public static Set<String> getPropertiesFromProfile(ObjectNode analysisProfile, String property) {
		Set<String> result = new LinkedHashSet<>();
		// path gives a missing node for an absent property, and it iterates as empty, so no null
		// check is needed.
		analysisProfile.path(property).forEach(element -> result.add(element.asText()));
		return result;
	}

	/**
	 * Returns a modifiable copy of the options of the profile, quality indicator or analysis group, in their order;
	 * empty if it has none. Changes reach the JSON only when the map is written back.
	 */
	public static Map<String, String> getOptionsInUse(ObjectNode node) {
		Map<String, String> options = new LinkedHashMap<>();
		// Values are turned into text, so a boolean option true becomes "true".
		node.path(OPTIONS).properties().forEach(option -> options.put(option.getKey(), option.getValue().asText()));
		return options;
	}

	/** Returns the quality indicators of the profile, or {@code null} if it has none. */
	public static ArrayNode getQualityIndicators(ObjectNode analysisProfile) {
		// A property of another type, such as an object, also counts as absent.
		if (analysisProfile.get(QUALITY_INDICATORS) instanceof ArrayNode qualityIndicators) {
			return qualityIndicators;
		}
		return null;
	}

	/** Returns the analysis groups of all quality indicators of the profile, in profile order. */
	public static List<ObjectNode> getAnalysisGroups(ObjectNode analysisProfile) {
		List<ObjectNode> groups = new ArrayList<>();
		ArrayNode qualityIndicators = getQualityIndicators(analysisProfile);
		if (qualityIndicators == null) {
			return groups;
		}
		for (JsonNode qualityIndicator : qualityIndicators) {
			// Indicators without groups contribute nothing, and group entries that are no objects
			// are skipped.
			for (JsonNode group : qualityIndicator.path(ANALYSIS_GROUPS)) {
				if (group instanceof ObjectNode groupObject) {
					groups.add(groupObject);
				}
			}
		}
		return groups;
	}

	/** Returns the analysis groups of the profile by name; of groups with the same name, the first one. */
	public static Map<String, ObjectNode> getAnalysisGroupsByName(ObjectNode analysisProfile) {
		Map<String, ObjectNode> groupsByName = new LinkedHashMap<>();
		for (ObjectNode group : getAnalysisGroups(analysisProfile)) {
			// Groups without a name all fall under the empty name.
			groupsByName.putIfAbsent(group.path(NAME).asText(), group);
		}
		return groupsByName;
	}

	/** Returns the analysis group with the given name, or {@code null} if the profile has none. */
	public static ObjectNode getAnalysisGroup(ObjectNode analysisProfile, String groupName) {
		return getAnalysisGroupsByName(analysisProfile).get(groupName);
	}

	/**
	 * Merges all groups named {@value #CODE_CLONES_GROUP} into the first one and returns the resulting JSON text; the
	 * given text itself if the profile has at most one such group.
	 */
	public static String mergeDuplicateCodeClonesGroups(String json) throws MigrationException {
		ObjectNode profile = getAnalysisProfileObjectNode(json);
		// Source and target have the same name, so the first group stays and later ones are folded
		// into it.
		if (mergeAnalysisGroups(profile, CODE_CLONES_GROUP, CODE_CLONES_GROUP)) {
			return JsonUtils.serializeToJSON(profile);
		}
		return json;
	}

	/**
	 * Moves the options of every group named {@code sourceGroupName} into the first group named
	 * {@code targetGroupName} and removes the emptied groups. An option the target already has keeps its value there.
	 * Without a target group, the first source group is renamed to become it. Returns whether the profile changed.
	 */
	public static boolean mergeAnalysisGroups(ObjectNode analysisProfile, String sourceGroupName,
			String targetGroupName) {
		// The target is the first group of that name in profile order. It may sit in a different
		// quality indicator than the sources.
		ObjectNode target = getAnalysisGroup(analysisProfile, targetGroupName);
		boolean changed = false;
		for (JsonNode qualityIndicator : getQualityIndicatorList(analysisProfile)) {
			if (!(qualityIndicator.get(ANALYSIS_GROUPS) instanceof ArrayNode groups)) {
				continue;
			}
			int i = 0;
			// i only advances when a group is kept; after a removal the next group shifts into
			// slot i.
			while (i < groups.size()) {
				JsonNode group = groups.get(i);
				// The target is skipped by identity, so merging a name into itself keeps its first
				// group.
				if (group == target || !(group instanceof ObjectNode source)
						|| !sourceGroupName.equals(group.path(NAME).asText())) {
					i++;
					continue;
				}
				changed = true;
				// The first matching source is renamed and becomes the target for the rest of the
				// loop, including later quality indicators.
				if (target == null) {
					source.put(NAME, targetGroupName);
					target = source;
					i++;
					continue;
				}
				ObjectNode targetOptions = getOrCreateOptions(target);
				// Options the target already has keep their value there; options only the source
				// has move over unchanged.
				source.path(OPTIONS).properties().forEach(option -> {
					if (!targetOptions.has(option.getKey())) {
						targetOptions.set(option.getKey(), option.getValue());
					}
				});
				// The source is dropped even when some of its options were discarded because the
				// target had them.
				groups.remove(i);
			}
		}
		return changed;
	}

	/** Returns the quality indicators of the profile, empty if it has none. */
	private static List<JsonNode> getQualityIndicatorList(ObjectNode analysisProfile) {
		List<JsonNode> qualityIndicators = new ArrayList<>();
		// Unlike getQualityIndicators, this never returns null.
		analysisProfile.path(QUALITY_INDICATORS).forEach(qualityIndicators::add);
		return qualityIndicators;
	}

	/** Returns the options object of the profile, quality indicator or group, adding an empty one if it has none. */
	public static ObjectNode getOrCreateOptions(ObjectNode node) {
		// An options property that is not an object is replaced by an empty object, and its old
		// value is lost.
		if (node.get(OPTIONS) instanceof ObjectNode options) {
			return options;
		}
		return node.putObject(OPTIONS);
	}

	/**
	 * Returns a migration that renames the option in every analysis group that has it, keeping its value. For options
	 * of tools whose group in old profiles is not known.
	 */
	public static IJsonMigration replaceOptionInAllGroups(String oldOptionName, String newOptionName) {
		return analysisProfile -> {
			for (ObjectNode group : getAnalysisGroups(analysisProfile)) {
				// Groups whose options are missing or not an object are skipped. The renamed
				// option moves to the end of the options object.
				if (group.get(OPTIONS) instanceof ObjectNode options && options.has(oldOptionName)) {
					JsonNode value = options.remove(oldOptionName);
					options.set(newOptionName, value);
				}
			}
		};
	}

	/**
	 * Returns a migration that gives every analysis group that has the source option the target option with the same
	 * value, unless the group has the target option already. The source option stays.
	 */
	public static IJsonMigration copyOptionInAllGroups(String sourceOptionName, String targetOptionName) {
		return analysisProfile -> {
			for (ObjectNode group : getAnalysisGroups(analysisProfile)) {
				if (group.get(OPTIONS) instanceof ObjectNode options && options.has(sourceOptionName)
						&& !options.has(targetOptionName)) {
					options.set(targetOptionName, options.get(sourceOptionName));
				}
			}
		};
	}

	/** Returns a migration that removes the option from every analysis group. */
	public static IJsonMigration deleteOptionInAllGroups(String optionName) {
		return analysisProfile -> {
			for (ObjectNode group : getAnalysisGroups(analysisProfile)) {
				if (group.get(OPTIONS) instanceof ObjectNode options) {
					// Removing an option the group lacks changes nothing.
					options.remove(optionName);
				}
			}
		};
	}
}
