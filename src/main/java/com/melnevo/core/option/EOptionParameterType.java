package com.melnevo.core.option;

/** How the value of an option field is chosen in the UI. */
public enum EOptionParameterType {

	/** A branch of the project. */
	BRANCH_SELECTION,

	/** Partitions (upload sources) of the project. */
	PARTITION_SELECTION,

	/** A path in the project. */
	PATH_SELECTION,

	/** A quality goal. */
	QUALITY_GOAL_SELECTION,

	/** A threshold configuration. */
	THRESHOLD_CONFIGURATION
}
