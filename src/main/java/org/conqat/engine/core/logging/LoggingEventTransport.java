package org.conqat.engine.core.logging;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.time.Instant;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LogEvent;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An immutable copy of a Log4j event that can be stored (e.g. as JSON in a log index) and shown later: time, level,
 * logger, formatted message and the stack trace of the attached exception, if any.
 */
public class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Time of the event in milliseconds since 1970. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Level of the event. */
	@JsonProperty("level")
	private final ELogLevel level;

	/** Name of the logger that logged the event. */
	@JsonProperty("loggerName")
	private final String loggerName;

	/** The formatted message. */
	@JsonProperty("message")
	private final String message;

	/** The stack trace of the attached exception, or {@code null}. */
	@JsonProperty("stackTrace")
	private final @Nullable String stackTrace;

	/** Constructor. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("timestamp") long timestamp, @JsonProperty("level") ELogLevel level,
			@JsonProperty("loggerName") String loggerName, @JsonProperty("message") String message,
			@JsonProperty("stackTrace") @Nullable String stackTrace) {
		this.timestamp = timestamp;
		this.level = level;
		this.loggerName = loggerName;
		this.message = message;
		this.stackTrace = stackTrace;
	}

	/** Copies the given event. */
	public LoggingEventTransport(LogEvent event) {
		// String.valueOf turns a missing logger name into the text "null". The message is
		// formatted now, so later changes to its parameters do not show.
		this(event.getTimeMillis(), toLogLevel(event), String.valueOf(event.getLoggerName()),
				event.getMessage().getFormattedMessage(), toStackTrace(event.getThrown()));
	}

	private static ELogLevel toLogLevel(LogEvent event) {
		// Levels without a matching constant, such as custom Log4j levels, are stored as INFO.
		return Stream.of(ELogLevel.values()).filter(level -> level.getLog4JLevel().equals(event.getLevel()))
				.findFirst().orElse(ELogLevel.INFO);
	}

	private static @Nullable String toStackTrace(@Nullable Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		// printStackTrace also writes causes and suppressed exceptions.
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Returns the level of the event. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the event as one or more lines: time, level, logger and message, then the stack trace if any. */
	@Override
	public String toString() {
		// Instant prints ISO-8601 in UTC, e.g. "1970-01-01T00:00:00Z".
		String line = Instant.ofEpochMilli(timestamp) + " " + level + " [" + loggerName + "] " + message;
		if (stackTrace == null) {
			return line;
		}
		// Removes the trailing line break left by printStackTrace.
		return line + "\n" + stackTrace.stripTrailing();
	}
}
