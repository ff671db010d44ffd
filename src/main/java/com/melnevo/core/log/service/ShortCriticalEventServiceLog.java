package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.conqat.engine.index.shared.InternalProjectId;

/**
 * A critical event (e.g. a change of a project's configuration) that a service call reported, with the call's short
 * service log. Each event gets its own identifier, so several events of one call are kept apart.
 */
public class ShortCriticalEventServiceLog extends ShortServiceLog {

	private static final long serialVersionUID = 1L;

	/** The message describing the event. */
	@JsonProperty("eventMessage")
	private final String eventMessage;

	/** The id of the rollback the event caused, or {@code null}. */
	@JsonProperty("rollbackId")
	private final UUID rollbackId;

	/** Constructor. */
	public ShortCriticalEventServiceLog(ShortServiceLog serviceLog, String eventMessage,
			InternalProjectId projectId, UUID rollbackId) {
		// Gets a fresh identifier with the call's timestamp, so several events of one call do not
		// overwrite each other's keys.
		super(serviceLog, projectId);
		this.eventMessage = eventMessage;
		this.rollbackId = rollbackId;
	}

	/** Returns the message describing the event. */
	public String getEventMessage() {
		return eventMessage;
	}

	@Override
	public String getFormattedLogEntry() {
		// Without a rollback nothing is added: "Changed config - ..." versus "Changed config
		// (rollback <id>) - ...".
		String rollback = rollbackId == null ? "" : " (rollback " + rollbackId + ")";
		return eventMessage + rollback + " - " + super.getFormattedLogEntry();
	}
}
