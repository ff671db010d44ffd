package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;

/** A critical event (e.g. a rollback of a project's analysis) that a job reported. */
public class ShortCriticalEventWorkerLog extends ShortWorkerLog {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShortCriticalEventWorkerLog(LogEntryIdentifier id, EIndexLogLevel level, String job, String message) {
		// Adds no fields; the critical event indexes are declared with this type.
		super(id, level, job, message);
	}
}
