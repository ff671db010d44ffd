package com.melnevo.service.framework.impl.factory;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.service.framework.IStaticServiceContext;

import jakarta.inject.Inject;

import org.glassfish.hk2.api.Factory;

/** Provides the {@link IAiEngineProvider} of the server, which the static service context holds. */
public class AiEngineProviderFactory implements Factory<IAiEngineProvider> {

	/** The static context of the server. */
	private final IStaticServiceContext staticServiceContext;

	/** Constructor used by the jersey container. */
	@Inject
	public AiEngineProviderFactory(IStaticServiceContext staticServiceContext) {
		this.staticServiceContext = staticServiceContext;
	}

	@Override
	public IAiEngineProvider provide() {
		// Nothing is created here. The context's provider is handed out, so dispose must leave it
		// alone.
		return staticServiceContext.getAiEngineProvider();
	}

	@Override
	public void dispose(IAiEngineProvider instance) {
		// nothing to release
	}
}
