package com.melnevo.service.resource.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces identifiers by names that keep them apart but tell nothing about them: each distinct identifier gets
 * {@code id1}, {@code id2}, … in the order of first occurrence.
 */
public class IdentifierAnonymizer {

	/** The names given so far, by identifier. */
	private final Map<String, String> names = new HashMap<>();

	/** Returns the anonymous name of the identifier, the same for each occurrence. */
	public String anonymize(CharSequence identifier) {
		// The size is read before the new entry is stored, so the first identifier gets id1 and
		// the second gets id2.
		return names.computeIfAbsent(identifier.toString(), key -> "id" + (names.size() + 1));
	}
}
