package com.melnevo.core.log.interaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;

import org.apache.logging.log4j.message.Message;
import org.conqat.engine.index.shared.InternalProjectId;

/**
 * An interaction of the server with an outside system (e.g. a request to a repository host), logged by a service
 * call or a job.
 */
public class ShortInteractionLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** The service path whose call interacted, or {@code null}. */
	@JsonProperty("target")
	private final String target;

	/** The project, {@code null} outside projects. */
	@JsonProperty("internalProjectId")
	private final InternalProjectId internalProjectId;

	/** The job that interacted, {@code null} for service calls. */
	@JsonProperty("job")
	private final String job;

	/** The logged message. */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	public ShortInteractionLog(LogEntryIdentifier id, String target, InternalProjectId internalProjectId, String job,
			Message message) {
		super(id);
		this.target = target;
		this.internalProjectId = internalProjectId;
		this.job = job;
		// Only the formatted text is kept, so the log4j Message itself is never serialized with
		// the entry.
		this.message = message.getFormattedMessage();
	}

	@Override
	public EIndexLogLevel getIndexLogLevel() {
		// Always INFO whatever the message, so all interactions share the INFO level's limit.
		return EIndexLogLevel.INFO;
	}

	@Override
	public String getFormattedLogEntry() {
		// A job takes precedence over the target; with neither, the line shows "null".
		String source = job != null ? job : target;
		return formatTimestamp() + " INFO [" + source + "] " + message;
	}
}
