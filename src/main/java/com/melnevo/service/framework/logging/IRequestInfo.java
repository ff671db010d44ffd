package com.melnevo.service.framework.logging;

import com.melnevo.core.rest.EHttpMethod;

import java.net.URI;

/** Information about the current request, gathered when it arrived. */
public interface IRequestInfo {

	/** The unique id of the request. */
	String requestId();

	/** The HTTP method. */
	EHttpMethod httpMethod();

	/** The full request URI. */
	URI requestUri();

	/** The user name as it may appear in logs. */
	String username();

	/** The client's IP address as it may appear in logs. */
	String ipAddress();

	/** The User-Agent header, or {@code null}. */
	String userAgent();

	/** The time since the request arrived, in nanoseconds. */
	long timeSinceRequestStartInNanoseconds();
}
