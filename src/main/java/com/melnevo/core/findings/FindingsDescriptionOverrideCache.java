package com.melnevo.core.findings;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-wide descriptions that replace those of the analysis for finding types, by type id (e.g. fetched from the
 * system that defines a check). Shared through the {@code "__global__"} cache provider.
 */
public class FindingsDescriptionOverrideCache {

	/** The overriding descriptions by type id. */
	private final Map<String, FindingTypeDescription> overrides = new HashMap<>();

	/** Returns the overriding description of the type, or {@code null}. */
	public FindingTypeDescription getOverride(String typeId) {
		// A type without an override yields null, which means the description of the analysis
		// applies.
		return overrides.get(typeId);
	}
}
