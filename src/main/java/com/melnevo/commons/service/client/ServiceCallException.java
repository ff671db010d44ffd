package com.melnevo.commons.service.client;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a call to an outside service fails: either no HTTP response arrived (status code 0, the cause tells
 * why, e.g. an SSL or connection error), or the service answered with an unsuccessful status code, whose status
 * message and response body are kept.
 */
public class ServiceCallException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The HTTP status code of the failed call, or 0 if no response was received. */
	private final int statusCode;

	/** The HTTP status message of the failed call, or {@code null} if no response was received. */
	private final @Nullable String statusMessage;

	/** The body of the unsuccessful response, or {@code null} if there was none. */
	private final @Nullable String responseBody;

	/** Constructor for a failure without a response. */
	public ServiceCallException(String message) {
		this(message, null);
	}

	/** Constructor for a failure without a response, caused by the given exception. */
	public ServiceCallException(Throwable cause) {
		// If the cause has no message, this exception's message is null too.
		this(cause.getMessage(), cause);
	}

	/** Constructor for a failure without a response, caused by the given exception. */
	public ServiceCallException(String message, @Nullable Throwable cause) {
		super(message, cause);
		// Status code 0 is how callers tell a failure without any response from an unsuccessful
		// response.
		this.statusCode = 0;
		this.statusMessage = null;
		this.responseBody = null;
	}

	/** Constructor for an unsuccessful response of the service at the given URL. */
	public ServiceCallException(String url, int statusCode, @Nullable String statusMessage,
			@Nullable String responseBody) {
		// Null or empty parts are left out of the message, e.g. "Service call to U failed with
		// status 404 (Not Found): no such item", or just "... failed with status 500".
		super("Service call to " + url + " failed with status " + statusCode
				+ (statusMessage == null || statusMessage.isEmpty() ? "" : " (" + statusMessage + ")")
				+ (responseBody == null || responseBody.isEmpty() ? "" : ": " + responseBody));
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.responseBody = responseBody;
	}

	/** Returns the HTTP status code of the failed call, or 0 if no response was received. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns the HTTP status message, or {@code null} if no response was received. */
	public @Nullable String getStatusMessage() {
		return statusMessage;
	}

	/** Returns the body of the unsuccessful response, or {@code null} if there was none. */
	public @Nullable String getResponseBody() {
		return responseBody;
	}
}
