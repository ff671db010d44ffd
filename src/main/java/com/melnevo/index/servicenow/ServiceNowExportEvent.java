package com.melnevo.index.servicenow;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Something that happened to a ServiceNow export.
 *
 * @param timestamp when it happened (epoch millis)
 * @param type      what happened
 */
public record ServiceNowExportEvent(@JsonProperty("timestamp") long timestamp,
		@JsonProperty("type") EEventType type) implements Serializable {

	/** The kinds of events of an export. */
	public enum EEventType {

		/** The export was created and its parts stored. */
		EXPORT,

		/** One part of the export was handed out. */
		READ
	}
}
