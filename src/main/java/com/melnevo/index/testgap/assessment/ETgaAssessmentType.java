package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/** What the assessment of a method's {@link ETestGapState} considers. */
public enum ETgaAssessmentType {

	/** Changes since the baseline and whether tests executed them afterwards. */
	TEST_GAP,

	/** Only whether tests executed the method in the time frame ({@link ETestGapState#EXECUTED} or not). */
	EXECUTION_ONLY,

	/**
	 * Only the changes since the baseline: {@link ETestGapState#UNCHANGED}, or an addition or change counted as
	 * untested, whatever the executions.
	 */
	CHURN
}
