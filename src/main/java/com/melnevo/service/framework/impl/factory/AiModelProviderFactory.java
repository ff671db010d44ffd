package com.melnevo.service.framework.impl.factory;

import com.melnevo.core.ai.DefaultAiModelProvider;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.service.framework.IStaticServiceContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.InternalServerErrorException;

import org.conqat.engine.persistence.store.StorageException;
import org.glassfish.hk2.api.Factory;

/** Provides the {@link IAiModelProvider} of the server, over the server options of its index layer. */
public class AiModelProviderFactory implements Factory<IAiModelProvider> {

	/** The static context of the server. */
	private final IStaticServiceContext staticServiceContext;

	/** Constructor used by the jersey container. */
	@Inject
	public AiModelProviderFactory(IStaticServiceContext staticServiceContext) {
		this.staticServiceContext = staticServiceContext;
	}

	@Override
	public IAiModelProvider provide() {
		try {
			// Each call opens the global server option index again and wraps it in a new provider.
			return new DefaultAiModelProvider(
					staticServiceContext.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
		} catch (StorageException e) {
			// A storage failure becomes a 500 for the request needing the provider, with the
			// StorageException kept as cause.
			throw new InternalServerErrorException("The server options cannot be opened", e);
		}
	}

	@Override
	public void dispose(IAiModelProvider instance) {
		// nothing to release
	}
}
