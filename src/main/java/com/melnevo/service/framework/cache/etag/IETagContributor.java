package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Contributes a fragment to the ETag of a cached service answer. The fragment must change whenever the part of the
 * answer it stands for may change. Implementations need a public no-argument constructor.
 */
public interface IETagContributor {

	/** Returns the fragment for the given request. */
	String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception;
}
