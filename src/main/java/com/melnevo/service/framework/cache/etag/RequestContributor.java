package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;

/**
 * Contributes the request itself: its path and query, the accepted media types and the user (whose permissions may
 * shape the answer).
 */
public class RequestContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		// Anonymous requests contribute an empty username.
		String username = serviceInfo.getUser() == null ? "" : serviceInfo.getUser().getUsername();
		// The raw path and query keep their percent-encoding; a missing query or Accept header
		// appears as "null".
		return requestContext.getUriInfo().getRequestUri().getRawPath() + "?"
				+ requestContext.getUriInfo().getRequestUri().getRawQuery() + "|"
				+ requestContext.getHeaderString(HttpHeaders.ACCEPT) + "|" + username;
	}
}
