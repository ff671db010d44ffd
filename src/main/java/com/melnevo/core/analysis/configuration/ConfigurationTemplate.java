package com.melnevo.core.analysis.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The default configuration that a new analysis profile starts from: its quality indicators with their analysis
 * groups, each with the default enablement of its checks and rules by id, the ids of this server's checks among them,
 * and the profile's global options.
 */
public class ConfigurationTemplate {

	/** The options (check or rule id to enablement) of each analysis group, by quality indicator and group name. */
	private final Map<String, Map<String, Map<String, String>>> groupOptionsByQualityIndicator = new LinkedHashMap<>();

	/** The ids of this server's checks in the template. */
	private final Set<String> checkIds = new LinkedHashSet<>();

	/** The global options of the profile. */
	private final Map<String, String> globalOptions = new LinkedHashMap<>();

	/** Adds the check or rule with its enablement to the group of the quality indicator. */
	public void addEnablement(String qualityIndicator, String group, String id, String enablement) {
		// Indicators and groups are created on first use and keep the order of adding; adding an
		// id to a group again replaces its enablement.
		groupOptionsByQualityIndicator.computeIfAbsent(qualityIndicator, name -> new LinkedHashMap<>())
				.computeIfAbsent(group, name -> new LinkedHashMap<>()).put(id, enablement);
	}

	/** Returns the options of each analysis group by quality indicator and group name. */
	public Map<String, Map<String, Map<String, String>>> getGroupOptionsByQualityIndicator() {
		return groupOptionsByQualityIndicator;
	}

	/** Returns the ids of this server's checks in the template. */
	public Set<String> getCheckIds() {
		// Returns the live set; this class adds no check ids itself, so they are added through it.
		return checkIds;
	}

	/** Returns the global options of the profile. */
	public Map<String, String> getGlobalOptions() {
		// Returns the live map; global options are set through it.
		return globalOptions;
	}
}
