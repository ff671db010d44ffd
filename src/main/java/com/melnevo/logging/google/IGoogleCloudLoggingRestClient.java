/*
 * Declares the Retrofit client for the Cloud Logging entries:write call, along with the
 * Jackson-mapped classes of its request body. The sender wraps all queued events in one
 * LoggingApiRequestBody, with one LogEntry per event.
 */
package com.melnevo.logging.google;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import org.apache.logging.log4j.core.LogEvent;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IGoogleCloudLoggingRestClient extends IRetrofitApi {

	/**
	 * Used unless the sender's system property gives another base URL.
	 */
	String LOGGING_API_BASE_URL = "https://logging.googleapis.com/";

	/**
	 * The path is resolved against the base URL passed to Retrofit.builder.
	 */
	@POST("v2/entries:write")
	LoggingApiRequestBody write(@Body LoggingApiRequestBody logData) throws ServiceCallException;

	class LoggingApiRequestBody {

		@JsonProperty("entries")
		private final List<LogEntry> entries;

		@JsonCreator
		public LoggingApiRequestBody(@JsonProperty("entries") List<LogEntry> entries) {
			this.entries = entries;
		}

	}

	class LogEntry {

		@JsonProperty("logName")
		private final String logName;

		@JsonProperty("resource")
		private final MonitoredResourceKubernetesContainer resource;

		@JsonProperty("severity")
		private final int severity;

		@JsonProperty("timestamp")
		private final Timestamp timestamp;

		@JsonProperty("jsonPayload")
		private final StructuredJsonPayload jsonPayload;

		@JsonCreator
		public LogEntry(String logName, MonitoredResourceKubernetesContainer resource, int severity, LogEvent logEvent
				, StructuredJsonPayload jsonPayload) {
			this.logName = logName;
			this.resource = resource;
			this.severity = severity;
			// Split into epoch seconds and nanoseconds within the second, taken from the event's
			// instant.
			this.timestamp = new Timestamp(logEvent);
			this.jsonPayload = jsonPayload;
		}

	}

	class StructuredJsonPayload {

		/**
		 * The whole event is serialised; the sender's mapper turns off FAIL_ON_EMPTY_BEANS so that
		 * property-less parts do not abort the write.
		 */
		@JsonProperty("originalLog4JEvent")
		private final LogEvent logEvent;

		@JsonProperty("message")
		private final String message;

		@JsonCreator
		public StructuredJsonPayload(LogEvent logEvent) {
			this.logEvent = logEvent;
			// The message is formatted once, here, when the entry is built.
			message = logEvent.getMessage().getFormattedMessage();
		}
	}

	class Timestamp {

		@JsonProperty("seconds")
		private final long seconds;

		@JsonProperty("nanos")
		private final int nanos;

		@JsonCreator
		public Timestamp(LogEvent logEvent) {
			this.seconds = logEvent.getInstant().getEpochSecond();
			this.nanos = logEvent.getInstant().getNanoOfSecond();
		}

	}


}
