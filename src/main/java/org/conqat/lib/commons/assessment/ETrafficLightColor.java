package org.conqat.lib.commons.assessment;

/** The colors of a traffic-light assessment, from the most to the least severe. */
public enum ETrafficLightColor {

	/** Critical. */
	RED("Red"),

	/** Warning. */
	YELLOW("Yellow"),

	/** Fine. */
	GREEN("Green"),

	/** Not assessed. */
	UNKNOWN("Unknown");

	/**
	 * The declaration order of the constants decides compareTo and ordinal, so reordering them
	 * changes severity comparisons.
	 */
	private final String displayText;

	ETrafficLightColor(String displayText) {
		this.displayText = displayText;
	}

	/** Returns the name for display, e.g. "Red". */
	public String getDisplayText() {
		return displayText;
	}
}
