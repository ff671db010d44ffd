package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.conqat.engine.core.logging.ELogLevel;

/** Contains filter options for retrieving log entries. */
public class LogFilteringParameters {

	/**
	 * Only entries on the given minimum level or more severe levels will be retrieved.
	 */
	@JsonProperty("minLogLevel")
	@QueryParam("minLogLevel")
	@Parameter(description = "The minimum log level to retrieve log entries for. This includes all levels that are "
			+ "more severe than the given one.")
	@DefaultValue("INFO")
	private ELogLevel minLogLevel;

	/**
	 * Maximum number of entries to retrieve, or 0 to retrieve all entries.
	 */
	@JsonProperty("maxResults")
	@QueryParam("maxResults")
	@Parameter(description = "The maximum number of log entries to return, or 0 to return all entries.")
	@DefaultValue("100")
	private int maxResults;

	/**
	 * Timestamp of the earliest log entry to include. If greater than endTimestamp, the sort order is inverted.
	 */
	@JsonProperty("startTimestamp")
	@QueryParam("startTimestamp")
	@Parameter(description = "The timestamp of the earliest log entry to include. If greater than endTimestamp, sort "
			+ "order is inverted.")
	private long startTimestamp;

	/**
	 * Timestamp of the latest log entry to include.
	 */
	@JsonProperty("endTimestamp")
	@QueryParam("endTimestamp")
	@Parameter(description = "The timestamp of the latest log entry to include. If smaller than endTimestamp, sort "
			+ "order is inverted.")
	@DefaultValue("" + Long.MAX_VALUE)
	private long endTimestamp;

	/**
	 * Timestamp of the oldest log entry that will be displayed, used for collapsed log entries.
	 */
	@JsonProperty("oldestTimestamp")
	@QueryParam("oldestTimestamp")
	@Parameter(description = "The timestamp of the oldest log entry that will be displayed. This is necessary to "
			+ "determine display of collapsed log entries.")
	@DefaultValue("0")
	private long oldestTimestamp;

	/**
	 * Optional regular expression used for filtering log entries.
	 */
	@JsonProperty("filterRegex")
	@QueryParam("filterRegex")
	@Parameter(description = "Optional regular expression used for filtering log entries.")
	private String filterRegex;

	/**
	 * If true, only matching log entries are retrieved.
	 * If false, only non-matching log entries are retrieved.
	 */
	@JsonProperty("includeMatches")
	@QueryParam("includeMatches")
	@Parameter(description = "Whether to include or exclude matches of the filterRegex.")
	@DefaultValue("true")
	private boolean includeMatches;

	/**
	 * Whether the filter regex should be applied to the detailed log messages, which may be expensive.
	 */
	@JsonProperty("searchDetailedLogs")
	@QueryParam("searchDetailedLogs")
	@Parameter(description = "Whether to search detailed log messages (may be expensive)")
	@DefaultValue("false")
	private boolean searchDetailedLogs;

	/**
	 * Whether to collapse repeated entries.
	 */
	@JsonProperty("collapseRepeatedEntries")
	@QueryParam("collapseRepeatedEntries")
	@Parameter(description = "Whether to collapse repeated entries")
	@DefaultValue("false")
	private boolean collapseRepeatedEntries;

	/** Default constructor for REST */
	public LogFilteringParameters() {
	}

	/** Constructor for internal use */
	public LogFilteringParameters(ELogLevel minLogLevel, int maxResults, long startTimestamp, long endTimestamp,
								  long oldestTimestamp, String filterRegex, boolean includeMatches,
								  boolean searchDetailedLogs, boolean collapseRepeatedEntries) {
		// Unlike the REST path, no defaults apply here; every value, including endTimestamp, must
		// be given by the caller.
		this.minLogLevel = minLogLevel;
		this.maxResults = maxResults;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.oldestTimestamp = oldestTimestamp;
		// May be null, meaning no regex filtering.
		this.filterRegex = filterRegex;
		this.includeMatches = includeMatches;
		this.searchDetailedLogs = searchDetailedLogs;
		this.collapseRepeatedEntries = collapseRepeatedEntries;
	}

	/**
	 * Defaults to INFO when the query parameter is absent.
	 */
	public ELogLevel getMinLogLevel() {
		return minLogLevel;
	}

	/**
	 * Zero means no limit; defaults to 100 through REST.
	 */
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Without a query parameter this is 0, so all entries up to endTimestamp are included.
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Defaults to Long.MAX_VALUE, giving an open upper bound.
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/**
	 * Used to decide how collapsed entries are displayed, not to filter entries.
	 */
	public long getOldestTimestamp() {
		return oldestTimestamp;
	}

	public String getFilterRegex() {
		return filterRegex;
	}

	/**
	 * Only relevant when a filter regex is set; true keeps matches, false keeps non-matches.
	 */
	public boolean isIncludeMatches() {
		return includeMatches;
	}

	/**
	 * Applying the regex to detailed messages may be expensive, so this defaults to false.
	 */
	public boolean isSearchDetailedLogs() {
		return searchDetailedLogs;
	}

	public boolean isCollapseRepeatedEntries() {
		return collapseRepeatedEntries;
	}
}
