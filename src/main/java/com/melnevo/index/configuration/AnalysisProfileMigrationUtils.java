package com.melnevo.index.configuration;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

/**
 * Reads the JSON form of analysis profiles for migrations. A profile is an object with {@code name},
 * {@code languages} and {@code tools} (arrays of enum names), the global {@code options} (option name to value) and
 * {@code qualityIndicators}: an array of objects with {@code name}, {@code options} and {@code analysisGroups}, each
 * group an object with {@code name} and {@code options}.
 */
public final class AnalysisProfileMigrationUtils {

	/** Property of the profile that holds its quality indicators. */
	private static final String QUALITY_INDICATORS = "qualityIndicators";

	/** Property of a quality indicator that holds its analysis groups. */
	public static final String ANALYSIS_GROUPS = "analysisGroups";

	/** Property of a quality indicator or analysis group that holds its name. */
	public static final String NAME = "name";

	/** Property of a profile, quality indicator or analysis group that holds its options. */
	public static final String OPTIONS = "options";

	private AnalysisProfileMigrationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses the JSON text of an analysis profile. */
	public static ObjectNode getAnalysisProfileObjectNode(String json) throws MigrationException {
		try {
			if (JsonUtils.deserializeFromJson(json) instanceof ObjectNode profile) {
				return profile;
			}
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
		throw new MigrationException("The analysis profile is no JSON object");
	}

	/**
	 * Returns the names of the languages of the analysis profile in the given JSON text. Fails if the profile has no
	 * language array.
	 */
	public static List<String> getLanguagesInUseJson(String json) throws MigrationException {
		JsonNode languages = getAnalysisProfileObjectNode(json).get("languages");
		if (languages == null || !languages.isArray()) {
			throw new MigrationException("The analysis profile has no languages");
		}
		List<String> result = new ArrayList<>();
		languages.forEach(language -> result.add(language.asText()));
		return result;
	}

	/** Returns the quality indicators of the profile, or {@code null} if it has none. */
	public static ArrayNode getQualityIndicators(ObjectNode analysisProfile) {
		if (analysisProfile.get(QUALITY_INDICATORS) instanceof ArrayNode qualityIndicators) {
			return qualityIndicators;
		}
		return null;
	}

	/** Returns the analysis group with the given name, or {@code null} if the profile has none. */
	public static ObjectNode getAnalysisGroup(ObjectNode analysisProfile, String groupName) {
		ArrayNode qualityIndicators = getQualityIndicators(analysisProfile);
		if (qualityIndicators == null) {
			return null;
		}
		for (JsonNode qualityIndicator : qualityIndicators) {
			for (JsonNode group : qualityIndicator.path(ANALYSIS_GROUPS)) {
				if (group instanceof ObjectNode groupObject && groupName.equals(group.path(NAME).asText(null))) {
					return groupObject;
				}
			}
		}
		return null;
	}
}
