package com.melnevo.index.portfolio;

/** The outcome of assessing a portfolio quality goal. */
public enum EQualityGoalAssessment {

	/** The goal is met. */
	CRITERIA_MET,

	/** The goal is not met. */
	CRITERIA_NOT_MET,

	/** The goal could not be assessed, e.g. because none is set. */
	UNKNOWN
}
