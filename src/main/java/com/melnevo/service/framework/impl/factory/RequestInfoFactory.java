package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.logging.IRequestInfo;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/**
 * Provides the {@link IRequestInfo} of the current request, which the request logging attached to the
 * request with {@link #attachTo}.
 */
public class RequestInfoFactory implements Factory<IRequestInfo> {

	/** Key of the request property holding the object. */
	private static final String KEY = IRequestInfo.class.getName();

	/** The current request. */
	private final ContainerRequestContext requestContext;

	/** Constructor used by the injection framework. */
	@Inject
	public RequestInfoFactory(ContainerRequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/** Attaches the object to the request. */
	public static void attachTo(ContainerRequestContext requestContext, IRequestInfo value) {
		// The key is the interface's class name, so a second attach on the same request replaces
		// the first value.
		requestContext.setProperty(KEY, value);
	}

	@Override
	public IRequestInfo provide() {
		// Yields null if attachTo was never called for this request. A property of another type
		// under the key fails with ClassCastException.
		return (IRequestInfo) requestContext.getProperty(KEY);
	}

	@Override
	public void dispose(IRequestInfo instance) {
		// nothing to release
	}
}
