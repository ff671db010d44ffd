package com.melnevo.core.analysis.configuration.model;

/** The external analysis tools whose findings an analysis profile can include. */
public enum EAnalysisTool {

	/** SonarLint rules. */
	SONAR_LINT,

	/** StyleCop rules for C#. */
	STYLECOP,

	/** Security Code Scan rules for C#. */
	SECURITY_CODE_SCAN,

	/** The premium edition of Cppcheck. */
	CPPCHECK_PREMIUM
}
