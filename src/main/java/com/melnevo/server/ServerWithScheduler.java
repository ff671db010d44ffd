package com.melnevo.server;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.scheduling.Scheduler;
import com.melnevo.service.framework.IServiceServer;

import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.store.StorageException;

/**
 * A service server whose scheduler (which runs the projects' triggers) starts and stops with it; the stand-ins that
 * run in the server process and the reading of the projects folder stop with it too.
 */
public class ServerWithScheduler implements IServiceServer {

	/** The server. */
	private final IServiceServer server;

	/** The running scheduler, or {@code null} while the server is stopped. */
	private Scheduler scheduler;

	/** Stops the stand-ins that run in the server process and the reading of the projects folder. */
	private final AutoCloseable standIns;

	/** Constructor for a running server, its running scheduler and what else stops with it. */
	public ServerWithScheduler(IServiceServer server, Scheduler scheduler, AutoCloseable standIns) {
		this.server = server;
		this.scheduler = scheduler;
		this.standIns = standIns;
	}

	@Override
	public void startServer(IndexLayer indexLayer, ILockProvider lockProvider) {
		server.startServer(indexLayer, lockProvider);
		try {
			// The scheduler starts only after the wrapped server is running. If it fails, the
			// server is left running, and the StorageException is wrapped because this interface
			// method declares none.
			scheduler = Scheduler.start(indexLayer);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not start the scheduler: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isRunning() {
		return server.isRunning();
	}

	@Override
	public void stopServer() throws Exception {
		if (scheduler != null) {
			scheduler.stop();
			scheduler = null;
		}
		standIns.close();
		server.stopServer();
	}

	@Override
	public void waitForActiveRequestsToCompleteAndPreventNew() throws InterruptedException {
		server.waitForActiveRequestsToCompleteAndPreventNew();
	}

	@Override
	public void reAllowNewRequests() {
		server.reAllowNewRequests();
	}
}
