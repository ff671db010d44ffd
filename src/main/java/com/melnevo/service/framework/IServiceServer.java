package com.melnevo.service.framework;

import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.persistence.distribution.ILockProvider;

/**
 * Defines common lifecycle operations and queries for a server that hosts the melnevo service.
 */
public interface IServiceServer {

	/**
	 * Start up the server during melnevo service startup.
	 *
	 * @param indexLayer    the {@link IndexLayer} used by the server.
	 * @param lockProvider  distributed lock provider.
	 * @throws ServerStartFailedException if startup fails.
	 */
	void startServer(IndexLayer indexLayer, ILockProvider lockProvider) throws ServerStartFailedException;

	/**
	 * Whether the server is currently running.
	 */
	boolean isRunning();

	/**
	 * Shut down the server during melnevo service shutdown.
	 */
	void stopServer() throws Exception;

	/**
	 * Wait for active requests to complete and block new requests.
	 */
	void waitForActiveRequestsToCompleteAndPreventNew() throws InterruptedException;

	/** Allow new requests again after they have been blocked. */
	void reAllowNewRequests();

}
