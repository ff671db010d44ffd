package com.melnevo.service.framework.impl.error;

import com.melnevo.service.framework.util.LegacyApiUtils;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;

/**
 * Answers a {@link WebApplicationException} with its status. Error statuses get an error answer (HTML page, badge or
 * text, keeping the exception's headers such as WWW-Authenticate or Allow) unless the exception carries its own
 * entity; other statuses (e.g. redirects) are answered with the exception's response as it is.
 */
@Provider
public class WebApplicationExceptionMapper extends ExceptionMapperBase<WebApplicationException> {

	@Override
	public Response toResponse(WebApplicationException exception) {
		Response response = exception.getResponse();
		Response.Status status = Response.Status.fromStatusCode(response.getStatus());
		// A status unknown to Response.Status, an entity already set, or a family outside
		// ERROR_STATUS_FAMILIES returns the exception's own response unchanged. Nothing is logged
		// in that case, so redirects stay quiet.
		if (status == null || response.hasEntity() || !ERROR_STATUS_FAMILIES.contains(status.getFamily())) {
			return response;
		}
		logException(exception, status);
		Method resourceMethod = resourceInfoProvider.get().getResourceMethod();
		// The legacy answer is plain text and drops the exception's headers.
		if (resourceMethod != null && LegacyApiUtils.isLegacyApi(resourceMethod)) {
			return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(LegacyApiUtils.FAILURE_STRING)
					.build();
		}
		Response errorResponse = buildResponse(status, exception);
		Response.ResponseBuilder builder = Response.fromResponse(errorResponse);
		// Copies the exception's headers, such as WWW-Authenticate or Allow. A name the error
		// answer already sets keeps the error answer's values.
		response.getHeaders().forEach((name, values) -> {
			if (!errorResponse.getHeaders().containsKey(name)) {
				values.forEach(value -> builder.header(name, value));
			}
		});
		return builder.build();
	}
}
