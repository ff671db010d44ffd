package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Instant;

/** Base class of the entries of the log indexes; entries are ordered by their identifiers, i.e. by time. */
public abstract class LogEntryBase implements Serializable, Comparable<LogEntryBase> {

	private static final long serialVersionUID = 1L;

	/** The identifier of the entry. */
	@JsonProperty("id")
	private final LogEntryIdentifier id;

	/** Constructor. */
	protected LogEntryBase(LogEntryIdentifier id) {
		this.id = id;
	}

	/** Returns the identifier. */
	public LogEntryIdentifier getId() {
		return id;
	}

	/** Returns the time of the entry (milliseconds since 1970). */
	public long getTimestamp() {
		return id.timestamp();
	}

	/** Returns the time of the entry as ISO-8601 text, for the formatted forms of entries. */
	protected String formatTimestamp() {
		// Instant.toString prints UTC with a trailing Z, so the text does not depend on the
		// server's time zone.
		return Instant.ofEpochMilli(getTimestamp()).toString();
	}

	@Override
	public int compareTo(LogEntryBase other) {
		// Entries order and compare equal by identifier alone, never by their content.
		return id.compareTo(other.id);
	}
}
