package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/** An analysis profile: the languages a code scope is analysed in and the external tools whose findings it includes. */
public class AnalysisProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The profile name. */
	private final String name;

	/** The analysed languages. */
	private final EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The included external tools. */
	private final EnumSet<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** Constructor. */
	@JsonCreator
	public AnalysisProfile(@JsonProperty("name") String name, @JsonProperty("languages") Set<ELanguage> languages,
			@JsonProperty("tools") Set<EAnalysisTool> tools) {
		this.name = name;
		this.languages.addAll(languages);
		this.tools.addAll(tools);
	}

	/** Returns the profile name. */
	public String getName() {
		return name;
	}

	/** Returns the analysed languages. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the included external tools. */
	public Set<EAnalysisTool> getTools() {
		return tools;
	}
}
