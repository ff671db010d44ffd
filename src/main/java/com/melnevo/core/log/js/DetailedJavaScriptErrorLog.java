/*
 * Keeps a stack trace as one string and returns it line by line as the detailed view of a log
 * entry.
 */
package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.List;

import org.conqat.lib.commons.string.StringUtils;

/** The stack trace of an error in the JavaScript of the UI. */
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("stackTrace")
	private final String stackTrace;

	/** Constructor. */
	public DetailedJavaScriptErrorLog(LogEntryIdentifier id, String stackTrace) {
		super(id);
		this.stackTrace = stackTrace;
	}

	@Override
	public List<String> getFormattedLogEntry() {
		// The list is rebuilt from the single stored string on each call rather than kept as a
		// field.
		return StringUtils.splitLinesAsList(stackTrace);
	}
}
