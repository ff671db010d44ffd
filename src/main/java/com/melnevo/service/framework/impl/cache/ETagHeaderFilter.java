package com.melnevo.service.framework.impl.cache;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Sends the ETag that {@link ETagRevalidationFilter} computed for the request (request property {@value #ETAG_PROPERTY})
 * with successful answers, so that clients can revalidate them later.
 */
@Provider
public class ETagHeaderFilter implements ContainerResponseFilter {

	/** The request property holding the {@link EntityTag}. */
	private static final String ETAG_PROPERTY = "etag";

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// The pattern match skips requests without a computed tag; only 2xx answers get the ETag,
		// and an ETag the method set itself is kept.
		if (requestContext.getProperty(ETAG_PROPERTY) instanceof EntityTag etag
				&& responseContext.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL
				&& !responseContext.getHeaders().containsKey(HttpHeaders.ETAG)) {
			responseContext.getHeaders().putSingle(HttpHeaders.ETAG, etag);
		}
	}
}
