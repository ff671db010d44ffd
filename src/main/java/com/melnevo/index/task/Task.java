package com.melnevo.index.task;

import java.io.Serializable;

import org.conqat.lib.commons.test.IndexValueClass;

/** A task of a project (e.g. to remove findings), with its status and when it was created and last changed status. */
@IndexValueClass(containedInBackup = true)
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time (ms) the task was created. */
	private final long created;

	/** The current status. */
	private final ETaskStatus status;

	/** The time (ms) the status was last changed, the creation time if it never was. */
	private final long lastStatusUpdate;

	/** Constructor. */
	public Task(long created, ETaskStatus status, long lastStatusUpdate) {
		// The constructor accepts any times and status without checks. For a new task, callers
		// must pass the creation time as lastStatusUpdate.
		this.created = created;
		this.status = status;
		this.lastStatusUpdate = lastStatusUpdate;
	}

	/** Returns the time (ms) the task was created. */
	public long getCreated() {
		return created;
	}

	/** Returns the current status. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Returns the time (ms) the status was last changed. */
	public long getLastStatusUpdate() {
		return lastStatusUpdate;
	}
}
