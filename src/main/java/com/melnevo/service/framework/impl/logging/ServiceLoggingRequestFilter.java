package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.factory.RequestInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceLoggerFactory;
import com.melnevo.service.framework.logging.IRequestInfo;
import com.melnevo.service.framework.logging.ServiceLoggingUtils;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.lib.commons.enums.EnumUtils;

/**
 * A {@link ContainerRequestFilter} which handles 'general' logging tasks that are common to all services.
 */
@Provider
@PreMatching
@Priority(1)
public class ServiceLoggingRequestFilter implements ContainerRequestFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marker for every filter-generated request start logs. Used to separate request starts from the end results.
	 */
	private static final Marker REST_API_REQUEST_START_MARKER = MarkerManager.getMarker("RequestStart");
	/**
	 * Logger responsible for logging information about HTTP requests.
	 */
	static final Logger REST_API_REQUEST_LOGGER = LogManager.getLogger("melnevo-rest-api-requests");

	/** Adds the request ID to the logs written by the current thread. */
	static final String THREAD_CONTEXT_REQUEST_UUID_FIELD = "requestUUID";
	/**
	 * Adds the username (see {@link #getUsername}) to the logs written by the current thread.
	 */
	static final String THREAD_CONTEXT_USERNAME_FIELD = "username";
	/**
	 * Adds the IP address of the client (see {@link #getLoggedIpAddress()}) to the logs written by the current thread.
	 */
	static final String THREAD_CONTEXT_IP_ADDRESS_FIELD = "ip";

	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private Providers providers;

	/** Note that this may be {@code null} if the services don't have access to the servlet layer. */
	@Context
	private HttpServletRequest servletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Every incoming request is counted, even if later filters reject it.
		staticServiceContext.getServiceStatisticsRecorder().incServiceCalls();

		// The start time uses nanoTime because it is only used to measure elapsed time, not as a
		// wall-clock time.
		RequestInfo requestInfo = new RequestInfo(UUID.randomUUID().toString(),
				EnumUtils.valueOf(EHttpMethod.class, requestContext.getMethod()),
				requestContext.getUriInfo().getRequestUri(),
				determineLoggedUserName(requestContext),
				getLoggedIpAddress(),
				requestContext.getHeaderString(HttpHeaders.USER_AGENT),
				System.nanoTime()
		);

		// Attached before logging so that later code in the request can read the same request ID
		// and start time.
		RequestInfoFactory.attachTo(requestContext, requestInfo);

		// These ThreadContext values stay on this thread, so later log lines for the request carry
		// its ID, user and IP.
		ThreadContext.put(THREAD_CONTEXT_REQUEST_UUID_FIELD, requestInfo.requestId());
		ThreadContext.put(THREAD_CONTEXT_USERNAME_FIELD, requestInfo.username());
		ThreadContext.put(THREAD_CONTEXT_IP_ADDRESS_FIELD, requestInfo.ipAddress());
		// The arguments are suppliers, so they are only evaluated if this logger has INFO enabled.
		REST_API_REQUEST_LOGGER.info(REST_API_REQUEST_START_MARKER,
				"Request=\"{} {}\", Request-ID=\"{}\", User=\"{}\", IP=\"{}\", User-Agent=\"{}\"",
				requestInfo::httpMethod,
				requestInfo::requestUri,
				requestInfo::requestId,
				requestInfo::username,
				requestInfo::ipAddress,
				requestInfo::userAgent
		);
		// Each request gets its own recording logger, attached to the request context.
		RecordingLoggerWrapper logger = new RecordingLoggerWrapper();
		ServiceLoggerFactory.attachTo(requestContext, logger);
	}

	/**
	 * A data class for information about the incoming request, used by other injectable objects (loggers) or request
	 * handlers.
	 */
	private record RequestInfo(
			String requestId,
			EHttpMethod httpMethod,
			URI requestUri,
			String username,
			String ipAddress,
			String userAgent,
			long startTime
	) implements IRequestInfo {

		@Override
		public long timeSinceRequestStartInNanoseconds() {
			return System.nanoTime() - startTime();
		}
	}

	private @Nullable String getUsername(ContainerRequestContext requestContext) {
		try {
			// Authentication may run here, because this filter has priority 1 and runs before
			// matching, ahead of other filters.
			User user = AuthenticationFilter.getOrAuthenticateUser(requestContext, staticServiceContext, providers);
			if (user == null) {
				// Returns null when the request has no authenticated user.
				return null;
			}
			return user.getUsername();
		} catch (RuntimeException e) {
			// Do not rethrow: a failed authentication must not fail the request here.
			LOGGER.error("Unexpected error occurred while authenticating the user", e);
		}
		return null;
	}

	private @NonNull String getLoggedIpAddress() {
		// "<unknown>" is logged when there is no servlet layer or when IP logging is disabled in
		// the server configuration.
		if (servletRequest == null || !staticServiceContext.getServerConfiguration().isServiceLogIncludeIp()) {
			return "<unknown>";
		}
		return servletRequest.getRemoteAddr();
	}

	private @NonNull String determineLoggedUserName(ContainerRequestContext requestContext) {
		boolean includeUsername = staticServiceContext.getServerConfiguration().isServiceLogIncludeUsers();
		@Nullable
		String username = getUsername(requestContext);
		MetaIndex metaIndex = staticServiceContext.getMetaIndex();
		return ServiceLoggingUtils.determineLoggedUserName(includeUsername, username, metaIndex);
	}
}
