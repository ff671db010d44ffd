package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/** Contributes the base URL under which the client reached the server, for answers that contain links. */
public class BaseUrlContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		// String.valueOf turns a null base URI into the text "null" instead of throwing.
		return String.valueOf(serviceInfo.getRequestBaseUri());
	}
}
