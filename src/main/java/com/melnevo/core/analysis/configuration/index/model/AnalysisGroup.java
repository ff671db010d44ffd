package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An analysis group of an analysis profile: a named group of findings (e.g. "Bad Practice") with the options of its
 * checks, among them the enablement of each check by its id, as option name to value in string form.
 */
public class AnalysisGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The group name. */
	private final String name;

	/** The option values by option name, in configuration order. */
	private final LinkedHashMap<String, String> options;

	/** Constructor. */
	@JsonCreator
	public AnalysisGroup(@JsonProperty("name") String name, @JsonProperty("options") Map<String, String> options) {
		this.name = name;
		// A null options map becomes empty. The copy keeps the given order and is detached from
		// the argument.
		this.options = new LinkedHashMap<>(Objects.requireNonNullElse(options, Map.of()));
	}

	/** Returns the group name. */
	public String getName() {
		return name;
	}

	/** Returns the option values by option name: the enablement of checks by check id and the checks' options. */
	public Map<String, String> getOptions() {
		// This returns the live map, so changes made through it change the group.
		return options;
	}

	/** Sets the value of the option. */
	public void setOptionValue(String name, String value) {
		// Replacing an existing option keeps its position. A new option name is appended at the
		// end.
		options.put(name, value);
	}
}
