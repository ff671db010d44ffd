package com.melnevo.index.findings.calculation;

/** Which findings to keep with regard to their flagging (tolerated or false positive). */
public enum EBlacklistingOption {

	/** Flagged findings are left out; only findings without flagging are kept. */
	EXCLUDED
}
