package com.melnevo.index.testgap;

/**
 * The test gap state of a method: whether it was changed (added or modified) and, if so, whether tests ran it since;
 * or, when only executions are assessed, whether tests ran it.
 */
public enum ETestGapState {

	/** Not changed in the analysed time frame. */
	UNCHANGED("Unchanged"),

	/** Added and executed by tests afterwards. */
	TESTED_ADDITION("Tested addition"),

	/** Modified and executed by tests afterwards. */
	TESTED_CHANGE("Tested change"),

	/** Added and not executed by tests afterwards: a test gap. */
	UNTESTED_ADDITION("Untested addition"),

	/** Modified and not executed by tests afterwards: a test gap. */
	UNTESTED_CHANGE("Untested change"),

	/** Executed by tests in the analysed time frame (when only executions are assessed). */
	EXECUTED("Executed"),

	/** Not executed by tests in the analysed time frame (when only executions are assessed). */
	NOT_EXECUTED("Not executed");

	/**
	 * This text appears in user-facing output such as CSV exports. Renaming a constant leaves the
	 * output unchanged, but editing the text changes it.
	 */
	private final String shortDescription;

	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** Returns a short description for users, e.g. in CSV exports. */
	public String getShortDescription() {
		return shortDescription;
	}
}
