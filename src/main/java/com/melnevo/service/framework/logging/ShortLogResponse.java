package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.List;

/**
 * Response describing a page of log search result entries. Provide the total
 * number of logs found so that it can be displayed to the user.
 */
public class ShortLogResponse<SHORT_LOG extends ShortLogEntryBase> {

	/**
	 * These names are shared by the fields and the JsonCreator parameters, which keeps
	 * serialization and deserialization consistent.
	 */
	private static final String TOTAL_MATCHES_PROPERTY_NAME = "totalMatches";
	private static final String SHORT_LOGS_PROPERTY_NAME = "logEntries";
	private static final String OLD_LOG_ENTRIES_HAVE_BEEN_DELETED = "oldLogsDeleted";

	/** The total number of log entries matching the query */
	@JsonProperty(TOTAL_MATCHES_PROPERTY_NAME)
	private final Integer totalMatches;

	/** Whether old log entries have been deleted */
	@JsonProperty(OLD_LOG_ENTRIES_HAVE_BEEN_DELETED)
	private final boolean oldLogsDeleted;

	/** Log entries of the specific page of matches */
	@JsonProperty(SHORT_LOGS_PROPERTY_NAME)
	private final List<SHORT_LOG> logEntries;

	@JsonCreator
	public ShortLogResponse(@JsonProperty(TOTAL_MATCHES_PROPERTY_NAME) Integer totalMatches,
			@JsonProperty(SHORT_LOGS_PROPERTY_NAME) List<SHORT_LOG> logEntries,
			@JsonProperty(OLD_LOG_ENTRIES_HAVE_BEEN_DELETED) boolean oldLogsDeleted) {
		this.totalMatches = totalMatches;
		this.oldLogsDeleted = oldLogsDeleted;
		// The list is stored as given without a copy, so changes the caller makes afterwards show
		// up in the response.
		this.logEntries = logEntries;
	}

	/** see field description */
	public Integer getTotalMatches() {
		return totalMatches;
	}

	/** see field description */
	public List<SHORT_LOG> getLogEntries() {
		return logEntries;
	}
}
