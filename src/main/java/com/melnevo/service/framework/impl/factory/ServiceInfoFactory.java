package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/**
 * Provides the {@link IMelnevoServiceInfo} of the current request, which the service info provider attached to the
 * request with {@link #attachTo}.
 */
public class ServiceInfoFactory implements Factory<IMelnevoServiceInfo> {

	/** Key of the request property holding the object. */
	private static final String KEY = IMelnevoServiceInfo.class.getName();

	/** The current request. */
	private final ContainerRequestContext requestContext;

	/** Constructor used by the injection framework. */
	@Inject
	public ServiceInfoFactory(ContainerRequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/** Attaches the object to the request. */
	public static void attachTo(ContainerRequestContext requestContext, IMelnevoServiceInfo value) {
		// Same key for every request. Attaching twice replaces the earlier value, and provide
		// returns only the last one.
		requestContext.setProperty(KEY, value);
	}

	@Override
	public IMelnevoServiceInfo provide() {
		// Null when the service info provider attached nothing to this request. A differently
		// typed property fails the cast here.
		return (IMelnevoServiceInfo) requestContext.getProperty(KEY);
	}

	@Override
	public void dispose(IMelnevoServiceInfo instance) {
		// nothing to release
	}
}
