package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * An analysis profile: the languages a code scope is analysed in, the external tools whose findings it includes, its
 * global options (option name to value in string form) and its quality indicators with their analysis groups.
 */
public class AnalysisProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The profile name. */
	private final String name;

	/** The analysed languages. */
	private final EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The included external tools. */
	private final EnumSet<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** The global option values by option name, in configuration order. */
	private final LinkedHashMap<String, String> options;

	/** The quality indicators in configuration order. */
	private final ArrayList<QualityIndicator> qualityIndicators;

	/** Constructor for a profile without options and quality indicators. */
	public AnalysisProfile(String name, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// The main constructor turns the null options and quality indicators into empty ones.
		this(name, languages, tools, null, null);
	}

	/** Constructor. */
	@JsonCreator
	public AnalysisProfile(@JsonProperty("name") String name, @JsonProperty("languages") Set<ELanguage> languages,
			@JsonProperty("tools") Set<EAnalysisTool> tools, @JsonProperty("options") Map<String, String> options,
			@JsonProperty("qualityIndicators") List<QualityIndicator> qualityIndicators) {
		this.name = name;
		// Languages and tools must not be null, because addAll on null throws. Copying into an
		// EnumSet drops duplicates and orders the entries by enum declaration, not by the given
		// order.
		this.languages.addAll(languages);
		this.tools.addAll(tools);
		// Null options and quality indicators become empty. The copies keep the given order.
		this.options = new LinkedHashMap<>(Objects.requireNonNullElse(options, Map.of()));
		this.qualityIndicators = new ArrayList<>(Objects.requireNonNullElse(qualityIndicators, List.of()));
	}

	/** Returns the profile name. */
	public String getName() {
		return name;
	}

	/** Returns the analysed languages. */
	public Set<ELanguage> getLanguages() {
		// This returns the live set, so changes made through it change the profile.
		return languages;
	}

	/** Returns the included external tools. */
	public Set<EAnalysisTool> getTools() {
		// This returns the live set, so changes made through it change the profile.
		return tools;
	}

	/** Returns the global option values by option name. */
	public Map<String, String> getOptions() {
		// This returns the live map, so changes made through it change the profile.
		return options;
	}

	/** Returns the quality indicators in configuration order. */
	public List<QualityIndicator> getQualityIndicators() {
		// This returns the live list, so adding or removing indicators changes the profile.
		return qualityIndicators;
	}
}
