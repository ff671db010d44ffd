package com.melnevo.index.utils;

/** The run of a job that a service schedules and whose state clients poll. */
public class AsyncServiceJobRun {

	/** The states of a job. */
	public enum EJobStatus {

		/** Set up, not started. */
		CREATED,

		/** Waiting for the scheduler. */
		SCHEDULED,

		/** Running. */
		RUNNING,

		/** Finished. */
		DONE,

		/** Failed. */
		FAILED
	}
}
