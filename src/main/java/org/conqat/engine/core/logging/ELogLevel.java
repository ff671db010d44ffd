package org.conqat.engine.core.logging;

import org.apache.logging.log4j.Level;

/** The log levels of the program, from the most to the least severe, each with its Log4j counterpart. */
public enum ELogLevel {

	/** Nothing is logged. */
	OFF(Level.OFF),

	/** Errors that stop the program or a major part of it. */
	FATAL(Level.FATAL),

	/** Errors. */
	ERROR(Level.ERROR),

	/** Warnings. */
	WARN(Level.WARN),

	/** Information. */
	INFO(Level.INFO),

	/** Debug details. */
	DEBUG(Level.DEBUG),

	/** Fine-grained tracing. */
	TRACE(Level.TRACE),

	/** Everything is logged. */
	ALL(Level.ALL);

	/** The corresponding Log4j level. */
	private final Level log4JLevel;

	/**
	 * Each constant wraps a distinct Log4j level; LoggingEventTransport maps levels back by that
	 * uniqueness.
	 */
	ELogLevel(Level log4JLevel) {
		this.log4JLevel = log4JLevel;
	}

	/** Returns the corresponding Log4j level. */
	public Level getLog4JLevel() {
		return log4JLevel;
	}
}
