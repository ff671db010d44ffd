package com.melnevo.service.testgap.table;

/** The figures of a row of the test gap metric table. */
public enum ETgaFigure {

	/** The counts of the test gap states. */
	TEST_GAP_STATES,

	/** The number of test gaps. */
	NUMBER_OF_TEST_GAPS,

	/** The counts of the execution states. */
	EXECUTION_STATES,

	/** The counts of the churn states. */
	TEST_GAP_CHURN
}
