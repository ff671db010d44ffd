package com.melnevo.core.runtime.impl.scheduling;

/** Which jobs the job queue may hand out to a worker. */
public enum EJobSelectionMode {

	/** Any job. */
	ALL_JOBS,

	/** Only jobs of privileged triggers, e.g. while the project is being deleted. */
	PRIVILEGED_ONLY
}
