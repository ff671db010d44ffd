package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Options whose value is {@code true} or {@code false}. */
public class BooleanOptionDescriptor {

	/**
	 * Parses the stored value ({@code true} or {@code false}, ignoring case and surrounding blanks) of the option
	 * with the given name.
	 */
	public static boolean parseBoolean(String value, String optionName) throws ProjectConfigurationException {
		// The value must not be null. " TRUE " gives true, but "yes", "1" or a blank value fail,
		// unlike Boolean.parseBoolean, which reads them as false.
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) {
			return true;
		}
		if ("false".equalsIgnoreCase(trimmed)) {
			return false;
		}
		throw new ProjectConfigurationException(
				"Invalid value '%s' for option '%s': expected true or false.".formatted(value, optionName));
	}
}
