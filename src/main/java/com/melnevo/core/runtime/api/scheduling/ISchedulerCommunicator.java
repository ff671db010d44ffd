package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Hands work to the scheduler. This server has no background scheduler: externally started triggers run
 * synchronously in the calling thread.
 */
public interface ISchedulerCommunicator {

	/** Returns the communicator of this server. */
	static ISchedulerCommunicator getInstance() {
		return SynchronousSchedulerCommunicator.INSTANCE;
	}

	/** Runs the trigger (a change retriever) of the class for the project. */
	void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId, Class<?> triggerClass)
			throws StorageException;

	/** The communicator that runs triggers at once; it knows the {@link FindingBlacklistChangeRetriever}. */
	final class SynchronousSchedulerCommunicator implements ISchedulerCommunicator {

		private static final SynchronousSchedulerCommunicator INSTANCE = new SynchronousSchedulerCommunicator();

		private SynchronousSchedulerCommunicator() {
		}

		@Override
		public void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
				Class<?> triggerClass) throws StorageException {
			if (triggerClass != FindingBlacklistChangeRetriever.class) {
				throw new UnsupportedOperationException("No synchronous runner for trigger " + triggerClass.getName());
			}
			new FindingBlacklistChangeRetriever(indexLayer, projectId).retrieveChanges();
		}
	}
}
