package com.melnevo.server;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.scheduling.Scheduler;
import com.melnevo.service.framework.IServiceServer;

import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.store.StorageException;

/** A service server whose scheduler (which runs the projects' triggers) starts and stops with it. */
public class ServerWithScheduler implements IServiceServer {

	/** The server. */
	private final IServiceServer server;

	/** The running scheduler, or {@code null} while the server is stopped. */
	private Scheduler scheduler;

	/** Constructor for a running server and its running scheduler. */
	public ServerWithScheduler(IServiceServer server, Scheduler scheduler) {
		this.server = server;
		this.scheduler = scheduler;
	}

	@Override
	public void startServer(IndexLayer indexLayer, ILockProvider lockProvider) {
		server.startServer(indexLayer, lockProvider);
		try {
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
