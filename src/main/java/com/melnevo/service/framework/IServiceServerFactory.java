/*
 * Finds the server factory through ServiceLoader so that a server can be built from a
 * ServerConfiguration.
 */
package com.melnevo.service.framework;

import com.melnevo.core.config.ServerConfiguration;

import java.util.ServiceLoader;

/**
 * Factory for {@link IServiceServer}.
 */
public interface IServiceServerFactory {

	IServiceServer createServer(ServerConfiguration configuration);

	static IServiceServerFactory getInstance() {
		// Uses the first registered provider and throws NoSuchElementException if none is
		// registered.
		return ServiceLoader.load(IServiceServerFactory.class).findFirst().orElseThrow();
	}
}
