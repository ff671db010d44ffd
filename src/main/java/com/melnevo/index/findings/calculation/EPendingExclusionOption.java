package com.melnevo.index.findings.calculation;

/**
 * Which pending exclusions (flaggings whose type, tolerated or false positive, is not yet chosen) count as
 * exclusions when findings are filtered by their flagging.
 */
public enum EPendingExclusionOption {

	/** Every pending exclusion counts as an exclusion. */
	ALL
}
