package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.logging.CriticalEventLogger;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/** Provides an {@link ICriticalEventLogger} that records critical events in the current request. */
public class CriticalEventLoggerFactory implements Factory<ICriticalEventLogger> {

	/** The current request. */
	private final ContainerRequestContext requestContext;

	/** The static context of the server. */
	private final IStaticServiceContext staticServiceContext;

	/** Constructor used by the injection framework. */
	@Inject
	public CriticalEventLoggerFactory(ContainerRequestContext requestContext,
			IStaticServiceContext staticServiceContext) {
		this.requestContext = requestContext;
		this.staticServiceContext = staticServiceContext;
	}

	@Override
	public ICriticalEventLogger provide() {
		// A new logger per call, bound to the injected request, so critical events land in the
		// request this factory was built for.
		return new CriticalEventLogger(requestContext, staticServiceContext);
	}

	@Override
	public void dispose(ICriticalEventLogger instance) {
		// nothing to release
	}
}
