package com.melnevo.index.testgap.query;

/** Which of the analysed methods a test gap request assesses: those of test code or not. */
public class MethodInfoFilter {

	/** The analysed methods outside test code. */
	public static final MethodInfoFilter DEFAULT = new MethodInfoFilter(false);

	/** All analysed methods, those of test code included. */
	public static final MethodInfoFilter INCLUDE_NON_TRIVIAL_AND_TESTS = new MethodInfoFilter(true);

	/** Whether the methods of test code are assessed. */
	private final boolean includeTestCode;

	/**
	 * Only the two constants exist.
	 */
	private MethodInfoFilter(boolean includeTestCode) {
		this.includeTestCode = includeTestCode;
	}

	/** Returns whether the methods of test code are assessed. */
	public boolean includesTestCode() {
		return includeTestCode;
	}
}
