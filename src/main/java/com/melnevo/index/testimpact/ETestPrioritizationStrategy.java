package com.melnevo.index.testimpact;

/** How impacted tests are ordered. */
public enum ETestPrioritizationStrategy {

	/** The tests are not ordered. */
	NONE
}
