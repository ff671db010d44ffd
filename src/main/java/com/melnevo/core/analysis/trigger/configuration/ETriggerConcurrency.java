package com.melnevo.core.analysis.trigger.configuration;

/** Which other jobs of its project a job of a trigger may run beside. */
public enum ETriggerConcurrency {

	/** The job runs alone in its project. */
	EXCLUSIVE,

	/** The job may run beside jobs that write none of the stores it writes. */
	OUTPUT_ISOLATED
}
