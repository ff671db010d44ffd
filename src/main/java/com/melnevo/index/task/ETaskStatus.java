package com.melnevo.index.task;

/** The status of a {@link Task}. */
public enum ETaskStatus {

	/** The task is to be done. */
	OPEN,

	/** Someone works on the task. */
	IN_PROGRESS,

	/** The task is done. */
	RESOLVED,

	/** The task is done and its result was checked. */
	VERIFIED,

	/** The task will not be done. */
	DISCARDED
}
