package com.melnevo.core.analysis.configuration.model.option;

import com.google.common.base.Splitter;

import java.util.List;

/** Base class of options whose value is a list, stored as one string with one entry per line or comma. */
public abstract class CollectionOptionDescriptorBase {

	/**
	 * Splits the stored option value at line breaks and commas into its trimmed, non-empty entries; an option without
	 * a value ({@code null}) has none.
	 */
	public static List<String> parseStringToListOfStrings(String value) {
		if (value == null) {
			return List.of();
		}
		// For example "a, b\n\nc," gives [a, b, c], and a blank value gives an empty list. The
		// returned list is unmodifiable.
		return Splitter.onPattern("[,\\r\\n]").trimResults().omitEmptyStrings().splitToList(value);
	}
}
