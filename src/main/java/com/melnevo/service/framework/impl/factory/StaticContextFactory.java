package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IStaticServiceContext;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.glassfish.hk2.api.Factory;

/**
 * A factory for the {@link IStaticServiceContext}.
 */
public class StaticContextFactory implements Factory<IStaticServiceContext> {

	/** Attribute key that is used to store the static context in the jetty handler. */
	private static final String KEY = IStaticServiceContext.class.getName();

	/** The servlet context (provided by jersey). */
	private final ServletContext context;

	/** Constructor used by the jersey container. */
	@Inject
	public StaticContextFactory(ServletContext context) {
		this.context = context;
	}

	/** Static method to register the static context via the jetty handler. */
	public static void attachTo(ServletContextHandler context, IStaticServiceContext staticServiceContext) {
		// Stores the context as a handler attribute under the interface's class name, so provide()
		// can find it through the servlet context that Jersey injects. This must run before the
		// handler starts.
		context.setAttribute(KEY, staticServiceContext);
	}

	/** Get the current static context. */
	@Override
	public IStaticServiceContext provide() {
		// Returns null if attachTo was never called for this handler. The cast fails if another
		// object was stored under the same key.
		return (IStaticServiceContext) context.getAttribute(KEY);
	}

	/** No-op for disposing the static context. */
	@Override
	public void dispose(IStaticServiceContext instance) {
		// no-op
	}
}
