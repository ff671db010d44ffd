package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;

/** An error that happened in the JavaScript of the UI in a user's browser. */
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** The user whose browser reported the error. */
	@JsonProperty("username")
	private final String username;

	/** The error message. */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	public ShortJavaScriptErrorLog(LogEntryIdentifier id, String username, String message) {
		super(id);
		this.username = username;
		this.message = message;
	}

	@Override
	public EIndexLogLevel getIndexLogLevel() {
		// Fixed at ERROR, which decides the key and the count this entry is stored under.
		return EIndexLogLevel.ERROR;
	}

	@Override
	public String getFormattedLogEntry() {
		// A null username prints as "null".
		return formatTimestamp() + " ERROR " + message + " (user: " + username + ")";
	}
}
