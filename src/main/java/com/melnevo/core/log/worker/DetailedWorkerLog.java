package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.core.logging.LoggingEventTransport;

/** The messages that a job logged around a worker log entry (e.g. the stack trace of an error). */
public class DetailedWorkerLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("loggingEvents")
	private final ArrayList<LoggingEventTransport> loggingEvents;

	/** Constructor. */
	public DetailedWorkerLog(LogEntryIdentifier id, List<LoggingEventTransport> loggingEvents) {
		super(id);
		// Copied into an ArrayList so the field stays serializable whatever list type is passed
		// in; a null list throws here.
		this.loggingEvents = new ArrayList<>(loggingEvents);
	}

	@Override
	public List<String> getFormattedLogEntry() {
		// One line per logging event, in the order given; an entry without events yields an empty
		// list.
		return loggingEvents.stream().map(LoggingEventTransport::toString).toList();
	}
}
