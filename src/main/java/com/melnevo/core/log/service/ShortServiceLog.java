package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.lib.commons.string.StringUtils;

/**
 * The short service log entry of a REST service call: what was called by whom, and how many messages of each level
 * the call logged. Its level is the most severe level of these messages (INFO if it logged no warning or error).
 */
public class ShortServiceLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** The path that was called (relative to the server root). */
	@JsonProperty("target")
	private final String target;

	@JsonProperty("httpMethod")
	private final String httpMethod;

	/** The (possibly pseudonymized) name of the calling user. */
	@JsonProperty("username")
	private final String username;

	/** The query parameters. */
	@JsonProperty("parameters")
	private final String parameters;

	@JsonProperty("debugCount")
	private final int debugCount;

	@JsonProperty("fatalCount")
	private final int fatalCount;

	@JsonProperty("errorCount")
	private final int errorCount;

	@JsonProperty("warningCount")
	private final int warningCount;

	/** The project of the call, {@code null} for calls outside projects. */
	@JsonProperty("internalProjectId")
	private final InternalProjectId internalProjectId;

	/** Constructor. */
	public ShortServiceLog(LogEntryIdentifier id, String target, String httpMethod, String username,
			String parameters, int debugCount, int fatalCount, int errorCount, int warningCount,
			InternalProjectId internalProjectId) {
		super(id);
		this.target = target;
		this.httpMethod = httpMethod;
		this.username = username;
		this.parameters = parameters;
		this.debugCount = debugCount;
		this.fatalCount = fatalCount;
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.internalProjectId = internalProjectId;
	}

	/** Constructor for an entry with a new identifier that copies the call of the other entry into the project. */
	protected ShortServiceLog(ShortServiceLog other, InternalProjectId internalProjectId) {
		// The copy keeps the call's timestamp but gets a sequence number above any made before in
		// this JVM, so it sorts after the original.
		this(LogEntryIdentifier.freshWithTimestamp(other.getTimestamp()), other.target, other.httpMethod,
				other.username, other.parameters, other.debugCount, other.fatalCount, other.errorCount,
				other.warningCount, internalProjectId);
	}

	/** Returns the number of errors the call logged. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the number of warnings the call logged. */
	public int getWarningCount() {
		return warningCount;
	}

	@Override
	public EIndexLogLevel getIndexLogLevel() {
		// Most severe first: fatal beats error, error beats warning. The level picks the key, so
		// changing this moves where new entries are stored.
		if (fatalCount > 0) {
			return EIndexLogLevel.FATAL;
		}
		if (errorCount > 0) {
			return EIndexLogLevel.ERROR;
		}
		if (warningCount > 0) {
			return EIndexLogLevel.WARN;
		}
		// Debug messages never raise the level, so these entries are never stored under DEBUG.
		return EIndexLogLevel.INFO;
	}

	@Override
	public String getFormattedLogEntry() {
		// The "?" is added only for non-empty parameters, e.g. "GET services/x?a=1" or just "GET
		// services/x".
		String query = StringUtils.isEmpty(parameters) ? "" : "?" + parameters;
		// The level is recomputed from the same counts, so it matches the key the entry is stored
		// under.
		return formatTimestamp() + " " + getIndexLogLevel() + " " + httpMethod + " " + target + query + " (user: "
				+ username + ", fatal: " + fatalCount + ", errors: " + errorCount + ", warnings: " + warningCount
				+ ", debug: " + debugCount + ")";
	}
}
