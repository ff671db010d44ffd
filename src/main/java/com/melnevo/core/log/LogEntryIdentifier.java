package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a log entry: the time it was logged and a sequence number that tells apart the entries of the same
 * millisecond. Its string (and JSON) form is {@code <timestamp>-<sequence number>}.
 */
public final class LogEntryIdentifier implements Serializable, Comparable<LogEntryIdentifier> {

	private static final long serialVersionUID = 1L;

	/** The sequence numbers handed out so far. */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final long timestamp;

	private final long sequenceNumber;

	private LogEntryIdentifier(long timestamp, long sequenceNumber) {
		this.timestamp = timestamp;
		this.sequenceNumber = sequenceNumber;
	}

	/** Returns a new identifier for an entry logged at the timestamp, different from all handed out before. */
	public static LogEntryIdentifier freshWithTimestamp(long timestamp) {
		// Within one timestamp, identifiers made later sort later.
		return new LogEntryIdentifier(timestamp, SEQUENCE.incrementAndGet());
	}

	/** Parses the string form; fails with an {@link IllegalArgumentException} for malformed input. */
	@JsonCreator
	public static LogEntryIdentifier decodeIdentifier(String encoded) {
		// lastIndexOf keeps a negative timestamp's own sign: "-5-3" gives timestamp -5 and
		// sequence number 3.
		int separator = encoded.lastIndexOf('-');
		try {
			// Math.max keeps substring from throwing when there is no '-'; parsing then fails and
			// is reported below as malformed.
			return new LogEntryIdentifier(Long.parseLong(encoded.substring(0, Math.max(separator, 0))),
					Long.parseLong(encoded.substring(separator + 1)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"Invalid log entry id '" + encoded + "': expected <timestamp>-<sequence number>", e);
		}
	}

	/** Returns the time the entry was logged (milliseconds since 1970). */
	public long timestamp() {
		return timestamp;
	}

	/** Returns the sequence number. */
	public long sequenceNumber() {
		return sequenceNumber;
	}

	/** Orders by time, then by sequence number. */
	@Override
	public int compareTo(LogEntryIdentifier other) {
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return Long.compare(sequenceNumber, other.sequenceNumber);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LogEntryIdentifier id && timestamp == id.timestamp
				&& sequenceNumber == id.sequenceNumber;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal identifiers hash alike.
		return Long.hashCode(timestamp) * 31 + Long.hashCode(sequenceNumber);
	}

	/** Returns the string form. */
	@JsonValue
	@Override
	public String toString() {
		return timestamp + "-" + sequenceNumber;
	}
}
