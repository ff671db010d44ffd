/*
 * Writes the logs for each finished request, except paths starting with "apple-touch-icon". One is
 * a persistent service log entry, which carries per-level message counts, an interaction log and
 * any critical events. The other is a line in the REST request log, whose level depends on the
 * response status and the duration. filter collects the critical events and turns the elapsed time
 * into milliseconds once, so both writers report the same duration. After that it removes the
 * per-thread logging keys. The request-scoped collaborators come from the injected @Context
 * fields.
 */
package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.error.ExceptionMapperBase;
import com.melnevo.service.framework.logging.IRequestInfo;

import jakarta.annotation.Priority;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.util.Supplier;
import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;

/**
 * Generates the melnevo service log and error log
 */
@Provider
@Priority(2)

public class ServiceLoggingResponseFilter implements ContainerResponseFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The threshold is read from a system property and defaults to 60 seconds. Durations are in
	 * milliseconds, so writeResponseLog multiplies it by 1000. With the default, a 60,001 ms
	 * request crosses the threshold and a 60,000 ms request does not.
	 */
	private static final long LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS =
			Long.getLong("com.melnevo.long-request-warning-threshold-in-seconds", 60);

	/**
	 * The marker is attached only to the request-end line, so log configuration can route or
	 * filter those lines apart from other messages on the same logger.
	 */
	private static final Marker REST_API_REQUEST_END_MARKER = MarkerManager.getMarker("RequestEnd");

	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private ResourceInfo resourceInfo;

	/**
	 * Holds the messages recorded while this request ran. Its per-level counts decide whether a
	 * detailed service log is built, and its messages fill the interaction log and the detailed
	 * log.
	 */
	@Context
	private IRecordingLoggerWrapper logger;

	@Context
	private IRequestInfo requestInfo;

	@Override
	/**
	 * Writes the melnevo service log
	 */
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {

		String target = requestContext.getUriInfo().getPath();

		if (target.startsWith("apple-touch-icon")) {
			// ignore apple icon service invocation
			return;
		}

		// Collected before writing because writeServiceLog attaches one critical-event entry per
		// element. An empty list simply skips that loop.
		List<CriticalEventLogger.CriticalEvent> criticalEvents = getCriticalEvents(requestContext, response);
		// Integer division truncates, so an elapsed time of 2,499,999 ns becomes 2 ms.
		long requestTimeInMilliseconds = requestInfo.timeSinceRequestStartInNanoseconds() / 1_000_000;

		writeServiceLog(target, requestContext, logger, criticalEvents, staticServiceContext, requestInfo,
				requestTimeInMilliseconds);
		writeResponseLog(response, requestInfo, requestTimeInMilliseconds);
		// Runs last, after both logs are written, so the entries above can still use the keys and
		// the thread does not carry them into the next request it serves.
		clearThreadContext();
	}

	/** Writes the entry in the request logs, based on response status and request time. */
	private static void writeResponseLog(ContainerResponseContext response, IRequestInfo requestInfo, long requestTimeInMilliseconds) {
		// spotless:off
		String message;
		Level logLevel;
		// The status is checked before the duration, so an error response is logged at ERROR no
		// matter how long it took. Only non-error responses reach the duration test. For example,
		// a 2xx response after 61,000 ms with the default threshold gets WARN.
		if (ExceptionMapperBase.ERROR_STATUS_FAMILIES.contains(response.getStatusInfo().getFamily())) {
			message = "Failed response. See Melnevo service log for more details.";
			logLevel = Level.ERROR;
		} else if (requestTimeInMilliseconds > LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS * 1000) {
			message = "Successful response took more than " + LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS + " seconds.";
			logLevel = Level.WARN;
		} else {
			message = "Successful response.";
			logLevel = Level.INFO;
		}
		// Every argument is passed as a Supplier, so the values are computed only if the chosen
		// level is enabled on the shared request logger.
		ServiceLoggingRequestFilter.REST_API_REQUEST_LOGGER.log(logLevel, REST_API_REQUEST_END_MARKER,
				"Response=\"{} {}\", Status=\"{}\", Request-ID=\"{}\", User=\"{}\", IP=\"{}\", User-Agent=\"{}\", Request-Time=\"{}ms\": {}",
				requestInfo::httpMethod, requestInfo::requestUri, response::getStatus,
				requestInfo::requestId, requestInfo::username, requestInfo::ipAddress, requestInfo::userAgent,
				() -> requestTimeInMilliseconds, () -> message);
		// spotless:on
	}

	/** Determine the internal ID of the project indicated by the request context. */
	private static InternalProjectId determineInternalProjectId(ContainerRequestContext requestContext,
			IStaticServiceContext staticServiceContext) {
		// Returns null when the request names no project, when the project cannot be resolved, or
		// when it is being deleted or reanalyzed. Lookup failures are logged and also yield null,
		// so writing the service log never fails the response.
		try {
			IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
			if (projectId == null) {
				return null;
			}

			Optional<ProjectInfo> project = staticServiceContext.getProjectIndex()
					.tryResolveProject(projectId);
			if (!project.isPresent() || project.get().isDeletingOrReanalyzing()) {
				return null;
			}
			return project.get().getInternalId();
		} catch (NotFoundException | StorageException e) {
			LOGGER.error("Error determining internal project ID from target "
					+ requestContext.getUriInfo().getRequestUri() + ": " + e.getMessage(), e);
			return null;
		}

	}

	/**
	 * Store the necessary information about the service call to the appropriate service log.
	 */
	private static void writeServiceLog(String target,
			ContainerRequestContext requestContext, IRecordingLoggerWrapper logger,
			List<CriticalEventLogger.CriticalEvent> criticalEvents, IStaticServiceContext staticServiceContext,
			IRequestInfo requestInfo, long requestTimeInMilliseconds) {

		// These counts go into the short log, and any fatal, error or warning message among them
		// triggers a detailed log further down.
		int debugCount = logger.getMessageCount(ELogLevel.DEBUG);
		int fatalCount = logger.getMessageCount(ELogLevel.FATAL);
		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);
		// One timestamp is shared by the interaction log and the short log's identifier, so the
		// two entries line up.
		long now = DateTimeUtils.millisNow();

		InternalProjectId projectId = determineInternalProjectId(requestContext, staticServiceContext);
		ServiceLogHandlerUtils.writeInteractionLog(projectId, now, target, logger.getLog4jMessages(),
				staticServiceContext.getIndexLayer());

		String parameters = HttpRequestUtils.createParameterString(requestContext);
		// The request info may report no HTTP method. In that case null is stored instead of
		// calling name() on it.
		String httpMethod = requestInfo.httpMethod() != null ? requestInfo.httpMethod().name() : null;

		ShortServiceLog shortServiceLog = new ShortServiceLog(LogEntryIdentifier.freshWithTimestamp(now),
				target, httpMethod, requestInfo.username(), parameters,
				debugCount, fatalCount, errorCount, warningCount, projectId);
		// Stays null for requests that recorded only debug or lower messages. For example, 3 debug
		// and 0 warnings gives no detailed log, while a single warning creates one. Both writers
		// below accept the null.
		DetailedServiceLog detailedServiceLog = null;
		if (fatalCount > 0 || errorCount > 0 || warningCount > 0) {
			// spotless:off
			detailedServiceLog = new DetailedServiceLog(shortServiceLog.getId(), logger.getMessages(),
					requestInfo.requestId(), httpMethod, requestInfo.requestUri(), target, parameters,
					requestTimeInMilliseconds, requestInfo.username(), requestInfo.ipAddress(), requestInfo.userAgent());
			// spotless:on
		}

		// Each critical event gets its own entry linked to the short log, and all of them share
		// the same detailed log. Each entry is stored under the event's own project ID, which need
		// not match the request's project.
		for (CriticalEventLogger.CriticalEvent criticalEvent : criticalEvents) {
			ShortCriticalEventServiceLog shortCriticalEventLog = new ShortCriticalEventServiceLog(
					shortServiceLog, criticalEvent.message(), criticalEvent.projectId(), criticalEvent.rollbackId());
			ServiceLogHandlerUtils.writeCriticalEventLog(shortCriticalEventLog, detailedServiceLog,
					staticServiceContext.getIndexLayer(), criticalEvent.projectId());
		}

		// The configured service log level is passed along, so the writer decides whether this
		// entry is kept.
		ServiceLogHandlerUtils.writeServiceLog(shortServiceLog, detailedServiceLog,
				staticServiceContext.getServerConfiguration().getServiceLogLevel(),
				staticServiceContext.getIndexLayer(), projectId);
	}

	/**
	 * Returns events only when the request matched a resource method and ended with a 2xx status.
	 * In every other case it returns an empty list.
	 */
	private List<CriticalEventLogger.CriticalEvent> getCriticalEvents(ContainerRequestContext requestContext, ContainerResponseContext response) {
		if (resourceInfo.getResourceMethod() == null) {
			return Collections.emptyList();
		}

		if (Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL) {
			// critical events are only recorded for successful requests
			return Collections.emptyList();
		}

		return CriticalEventLogger.getCriticalEvents(requestContext);
	}

	private static void clearThreadContext() {
		ThreadContext.remove("requestUUID");
		ThreadContext.remove("username");
		ThreadContext.remove("ip");
	}
}
