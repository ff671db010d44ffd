package com.melnevo.service.framework.impl.error;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.badge.BadgeCreatorBase;
import com.melnevo.service.framework.logging.IRequestInfo;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.logging.ELogLevel;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.EofException;

/**
 * Creates error pages that show the returned exceptions.
 */
public abstract class ExceptionMapperBase<T extends Throwable> implements ExceptionMapper<T> {

	/** Error log. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** HTTP status code families that are considered exceptions. */
	public static final ImmutableSet<Response.Status.Family> ERROR_STATUS_FAMILIES = Sets.immutableEnumSet(Response.Status.Family.CLIENT_ERROR, Response.Status.Family.SERVER_ERROR);

	/**
	 * Media type parameter to signal that the response contains an exception.
	 */
	public static final String EXCEPTIONAL_PARAMETER = "exceptional";

	/**
	 * The "exceptional=true" media type parameter lets clients tell an error text apart from
	 * normal plain-text output.
	 */
	private static final MediaType TEXT_PLAIN_EXCEPTION_TYPE = new MediaType(MediaType.TEXT_PLAIN_TYPE.getType(),
			MediaType.TEXT_PLAIN_TYPE.getSubtype(), Map.ofEntries(
					Map.entry(EXCEPTIONAL_PARAMETER, "true")
			));

	/** Current request. This field will be set by Jersey. */
	@Context
	protected Provider<ContainerRequestContext> requestProvider;

	/** {@link ResourceInfo} for the current request, will be set by Jersey */
	@Context
	protected Provider<ResourceInfo> resourceInfoProvider;

	/** Request info of the current request, will be set by Jersey */
	@Context
	protected Provider<IRequestInfo> requestInfoProvider;

	/**
	 * Reads the request and the resource method through Jersey providers, so it must run inside a
	 * request scope.
	 */
	protected Response buildResponse(Response.Status httpStatusCode, T e) {
		ContainerRequestContext requestContext = requestProvider.get();
		Method resourceMethod = resourceInfoProvider.get().getResourceMethod();
		return buildResponse(requestContext, resourceMethod, httpStatusCode, e);
	}

	/**
	 * Builds the error response for the given request, resource method and status.
	 */
	public static <T extends Throwable> Response buildResponse(ContainerRequestContext requestContext, Method resourceMethod, Response.Status httpStatusCode,
			T e) {
		Response.ResponseBuilder errorResponse = Response
				.status(httpStatusCode);

		Optional<Badge> badge = Optional.empty();
		// The resource method can be null when no resource matched (for example on a 404), and
		// then no badge is considered.
		if (resourceMethod != null) {
			badge = ServiceAnnotationUtils.getMethodAnnotation(Badge.class, resourceMethod);
		}

		// The HTML 404 page takes precedence over a badge, so a browser requesting a missing badge
		// URL sees a page instead of an image.
		if (httpStatusCode == Response.Status.NOT_FOUND && HttpRequestUtils.isHtmlRequest(requestContext)) {
			// Create an html error page for requests that are invoked via a web browser
			errorResponse.type(MediaType.TEXT_HTML_TYPE).entity(HttpRequestUtils.getHttp404ErrorPageHtml(requestContext));
		} else if (badge.isPresent()) {
			// Create an error badge for resources annotated with @Badge
			return buildBadgeResponse(httpStatusCode, e);
		} else {
			// In any other case return a plain text response of the Exception
			errorResponse.type(TEXT_PLAIN_EXCEPTION_TYPE)
					.entity(HttpRequestUtils.getHttpExceptionPage(requestContext, httpStatusCode, e));
		}

		return errorResponse.build();
	}

	private static <T extends Throwable> Response buildBadgeResponse(Response.Status httpStatusCode, T e) {
		byte[] badge;
		// Unauthorized and forbidden badges carry fixed text; all other statuses expose the
		// exception message inside the badge.
		if (httpStatusCode == Response.Status.UNAUTHORIZED) {
			badge = BadgeCreatorBase.createUnauthorizedBadge();
		} else if (httpStatusCode == Response.Status.FORBIDDEN) {
			badge = BadgeCreatorBase.createInsufficientRightsBadge();
		} else {
			badge = BadgeCreatorBase.createErrorBadgeWithMessage(e.getMessage());
		}

		return Response.status(httpStatusCode)
				.type("image/svg+xml")
				.entity(badge)
				.build();
	}

	/**
	 * Log non-critical HTTP status codes as configured through {@link UncriticalStatusCode}
	 */
	protected void logException(Exception e, Response.Status status) {
		// Skipped cases never reach the annotation lookup below.
		if (shouldSkipLoggingException(e, status)) {
			return;
		}
		List<UncriticalStatusCode> uncriticalStatusCodes = ServiceAnnotationUtils
				.getMethodAnnotations(resourceInfoProvider.get(), UncriticalStatusCode.class);
		// The first @UncriticalStatusCode matching this status sets the log level; without a match
		// the level is ERROR.
		ELogLevel logLevel = uncriticalStatusCodes.stream().filter(uncriticalStatusCode -> uncriticalStatusCode.value() == status).findFirst().map(UncriticalStatusCode::logLevel).orElse(ELogLevel.ERROR);
		LOGGER.log(logLevel.getLog4JLevel(), getLogMessage(status, e), e);
	}

	/**
	 * Returns true if we do not want to log this exception
	 */
	private boolean shouldSkipLoggingException(Exception e, Response.Status status) {
		// Not-found responses to HEAD requests are not logged
		if (getRequestHttpMethod() == HttpMethod.HEAD && status == Response.Status.NOT_FOUND) {
			return true;
		}

		// A client that disconnects early raises this exception, and it says nothing about a
		// server fault.
		if (e instanceof EofException) {
			// The connection was closed before the response was completely written
			return true;
		}

		// Only 4xx and 5xx statuses are logged; informational, success and redirect statuses pass
		// silently.
		return !ERROR_STATUS_FAMILIES.contains(status.getFamily());
	}

	private HttpMethod getRequestHttpMethod() {
		// Converted by name, so any method name Jetty does not know gives a value that never
		// equals HEAD.
		return HttpMethod.fromString(requestInfoProvider.get().httpMethod().name());
	}

	private static String getLogMessage(Response.Status status, Exception e) {
		return "Status " + status.getStatusCode() + " " + status.getReasonPhrase() + ": "
				+ e.getMessage();
	}

}
