package com.melnevo.index.portfolio;

/** The findings-based quality goal of a portfolio entry, judged over the entry's time range. */
public enum EQualityGoal {

	/** No goal is set; the entry cannot be assessed. */
	NOT_SET,

	/** No findings may be added in the time range. */
	PRESERVE,

	/** More findings must be removed than added in the time range, unless none are left. */
	IMPROVE,

	/** No findings may be left at the end of the time range. */
	PERFECT
}
