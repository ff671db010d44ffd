package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.impl.logging.IRecordingLoggerWrapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/**
 * Provides the {@link IRecordingLoggerWrapper} of the current request, which the request logging attached to the
 * request with {@link #attachTo}.
 */
public class ServiceLoggerFactory implements Factory<IRecordingLoggerWrapper> {

	/** Key of the request property holding the object. */
	private static final String KEY = IRecordingLoggerWrapper.class.getName();

	/** The current request. */
	private final ContainerRequestContext requestContext;

	/** Constructor used by the injection framework. */
	@Inject
	public ServiceLoggerFactory(ContainerRequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/** Attaches the object to the request. */
	public static void attachTo(ContainerRequestContext requestContext, IRecordingLoggerWrapper value) {
		// Must run before anything injects IRecordingLoggerWrapper for this request. Until then
		// provide finds no property.
		requestContext.setProperty(KEY, value);
	}

	@Override
	public IRecordingLoggerWrapper provide() {
		// Returns null if the request logging did not attach a wrapper. A property of another type
		// fails with ClassCastException.
		return (IRecordingLoggerWrapper) requestContext.getProperty(KEY);
	}

	@Override
	public void dispose(IRecordingLoggerWrapper instance) {
		// nothing to release
	}
}
