package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;

import java.util.regex.Pattern;

import org.conqat.engine.index.shared.PublicProjectId;

/**
 * The short form of a log entry, as log lists show it. Its level decides where the {@link LogIndexBase} keeps it.
 */
public abstract class ShortLogEntryBase extends LogEntryBase {

	private static final long serialVersionUID = 1L;

	/** The project whose log listed the entry; set when entries of several projects are listed together. */
	@JsonProperty("projectId")
	private PublicProjectId projectId;

	/** Constructor. */
	protected ShortLogEntryBase(LogEntryIdentifier id) {
		super(id);
	}

	/** Sets the project whose log listed the entry. */
	public void setProjectId(PublicProjectId projectId) {
		this.projectId = projectId;
	}

	/** Returns the level of the entry. */
	public abstract EIndexLogLevel getIndexLogLevel();

	/** Returns the entry as one line of text. */
	public abstract String getFormattedLogEntry();

	/** Returns whether the pattern is found in the {@link #getFormattedLogEntry() text of the entry}. */
	public boolean matches(Pattern pattern) {
		// find matches anywhere in the line, unlike Matcher.matches, which needs the whole line to
		// match.
		return pattern.matcher(getFormattedLogEntry()).find();
	}

	@Override
	public String toString() {
		// The formatted line, so serialization error messages show the entry's text.
		return getFormattedLogEntry();
	}
}
