package com.melnevo.core.log;

import java.util.List;
import java.util.regex.Pattern;

/** The detailed form of a log entry (e.g. all messages logged), kept next to its short form. */
public abstract class DetailedLogEntryBase extends LogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	protected DetailedLogEntryBase(LogEntryIdentifier id) {
		super(id);
	}

	/** Returns the entry as lines of text. */
	public abstract List<String> getFormattedLogEntry();

	/** Returns whether the pattern is found in one of the {@link #getFormattedLogEntry() lines of the entry}. */
	public boolean matches(Pattern pattern) {
		// find lets the pattern match anywhere in a line, and anchors apply per line; an entry
		// with no lines never matches.
		return getFormattedLogEntry().stream().anyMatch(line -> pattern.matcher(line).find());
	}
}
