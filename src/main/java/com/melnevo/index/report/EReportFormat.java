package com.melnevo.index.report;

/**
 * The formats of the reports that external tools upload. An uploaded zip holds the files of each report below a
 * folder named by its format, e.g. {@code report.zip/JACOCO/jacoco.xml}.
 */
public enum EReportFormat {

	/** JaCoCo XML coverage reports. */
	JACOCO,

	/** JUnit XML test execution reports. */
	JUNIT,

	/** Testwise coverage: the lines each test executed, as JSON ({@link TestReportParser}). */
	TESTWISE_COVERAGE
}
