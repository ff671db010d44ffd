package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A quality indicator of an analysis profile (e.g. "Security"): its options (e.g. finding density thresholds) and the
 * analysis groups whose findings it rates.
 */
public class QualityIndicator implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The indicator name. */
	private final String name;

	/** The option values by option name, in configuration order. */
	private final LinkedHashMap<String, String> options;

	/** The analysis groups in configuration order. */
	private final ArrayList<AnalysisGroup> analysisGroups;

	/** Constructor. */
	@JsonCreator
	public QualityIndicator(@JsonProperty("name") String name, @JsonProperty("options") Map<String, String> options,
			@JsonProperty("analysisGroups") List<AnalysisGroup> analysisGroups) {
		this.name = name;
		// Null options become empty. The copy keeps the given order.
		this.options = new LinkedHashMap<>(Objects.requireNonNullElse(options, Map.of()));
		// Null groups become an empty list.
		this.analysisGroups = new ArrayList<>(Objects.requireNonNullElse(analysisGroups, List.of()));
	}

	/** Returns the analysis groups in configuration order. */
	public List<AnalysisGroup> getAnalysisGroups() {
		// This returns the live list, so adding or removing groups changes the indicator.
		return analysisGroups;
	}
}
