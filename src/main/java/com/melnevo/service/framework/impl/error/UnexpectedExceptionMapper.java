package com.melnevo.service.framework.impl.error;

import com.melnevo.service.framework.util.LegacyApiUtils;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;

import org.glassfish.jersey.message.internal.HeaderValueException;

/**
 * Answers every other exception, e.g. a {@code StorageException}, with 500 Internal Server Error, except malformed
 * request headers, which are answered with 400 Bad Request (see {@link WebApplicationExceptionMapper} for exceptions
 * that carry their status).
 */
@Provider
public class UnexpectedExceptionMapper extends ExceptionMapperBase<Throwable> {

	@Override
	public Response toResponse(Throwable throwable) {
		Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
		// Only inbound header errors are blamed on the client; an invalid header in an outgoing
		// response stays a 500.
		if (throwable instanceof HeaderValueException headerValueException
				&& headerValueException.getContext() == HeaderValueException.Context.INBOUND) {
			status = Response.Status.BAD_REQUEST;
		}
		// Throwables that are not Exceptions are logged here with the status and the stack trace.
		if (throwable instanceof Exception exception) {
			logException(exception, status);
		} else {
			LOGGER.error("Status " + status.getStatusCode() + ": " + throwable.getMessage(), throwable);
		}
		Method resourceMethod = resourceInfoProvider.get().getResourceMethod();
		// The resource method is null when no method was matched; legacy API methods get the
		// plain-text failure string instead of the usual body.
		if (resourceMethod != null && LegacyApiUtils.isLegacyApi(resourceMethod)) {
			return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(LegacyApiUtils.FAILURE_STRING)
					.build();
		}
		return buildResponse(status, throwable);
	}
}
