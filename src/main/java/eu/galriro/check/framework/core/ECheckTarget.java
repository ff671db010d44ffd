package eu.galriro.check.framework.core;

/** The kinds of code a check can be limited to. */
public enum ECheckTarget {

	/** Code that is not test code. */
	PRODUCTION_CODE,

	/** Test code. */
	TEST_CODE
}
