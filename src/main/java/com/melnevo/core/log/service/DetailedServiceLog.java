package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.core.logging.LoggingEventTransport;

/** The detailed service log entry of a REST service call: the request and all messages logged while serving it. */
public class DetailedServiceLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("loggingEvents")
	private final ArrayList<LoggingEventTransport> loggingEvents;

	@JsonProperty("requestId")
	private final String requestId;

	@JsonProperty("httpMethod")
	private final String httpMethod;

	@JsonProperty("requestUri")
	private final URI requestUri;

	/** The path that was called (relative to the server root). */
	@JsonProperty("target")
	private final String target;

	/** The query parameters. */
	@JsonProperty("parameters")
	private final String parameters;

	@JsonProperty("requestTimeInMilliseconds")
	private final long requestTimeInMilliseconds;

	/** The (possibly pseudonymized) name of the calling user. */
	@JsonProperty("username")
	private final String username;

	@JsonProperty("ipAddress")
	private final String ipAddress;

	@JsonProperty("userAgent")
	private final String userAgent;

	/** Constructor. */
	public DetailedServiceLog(LogEntryIdentifier id, List<LoggingEventTransport> loggingEvents, String requestId,
			String httpMethod, URI requestUri, String target, String parameters, long requestTimeInMilliseconds,
			String username, String ipAddress, String userAgent) {
		super(id);
		// Copied into an ArrayList, a Serializable type, so later changes to the caller's list do
		// not reach the stored entry.
		this.loggingEvents = new ArrayList<>(loggingEvents);
		this.requestId = requestId;
		this.httpMethod = httpMethod;
		this.requestUri = requestUri;
		this.target = target;
		this.parameters = parameters;
		this.requestTimeInMilliseconds = requestTimeInMilliseconds;
		this.username = username;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
	}

	/** Returns the messages logged while the call was served. */
	public List<LoggingEventTransport> getLoggingEvents() {
		return loggingEvents;
	}

	@Override
	public List<String> getFormattedLogEntry() {
		// The request and user lines always come first, then one line per logged event in list
		// order, e.g. "Request r1: GET /x (12 ms)".
		List<String> lines = new ArrayList<>();
		lines.add("Request " + requestId + ": " + httpMethod + " " + requestUri + " (" + requestTimeInMilliseconds
				+ " ms)");
		lines.add("User: " + username + ", IP: " + ipAddress + ", User-Agent: " + userAgent);
		for (LoggingEventTransport event : loggingEvents) {
			// Each event's own toString gives the text that searches match against.
			lines.add(event.toString());
		}
		return lines;
	}
}
