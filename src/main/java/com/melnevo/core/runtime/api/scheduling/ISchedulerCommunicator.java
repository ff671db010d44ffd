package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.SchedulerCommunicator;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;

/** Hands work to the scheduler of the server process; it fails with an {@link IllegalStateException} if none runs. */
public interface ISchedulerCommunicator {

	/** Returns the communicator of this server. */
	static ISchedulerCommunicator getInstance() {
		// Returns the one shared instance held by the implementation class. Obtaining it does not
		// mean a scheduler runs behind it; only handing work over fails when none does.
		return SchedulerCommunicator.INSTANCE;
	}

	/**
	 * Starts the project's triggers of the class (or, if the project configures none, the trigger of the class), e.g.
	 * the change retriever that picks up data a service stored. Called outside the worker threads, it waits (a
	 * limited time) until they have run, so that the caller sees their result.
	 */
	void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId, Class<?> triggerClass)
			throws StorageException;

	/** Starts the project's configured trigger whose id has the name. */
	void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId, String triggerName)
			throws StorageException;

	/** Schedules the job. */
	void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException;

	/** Starts the change synchronizer (change retriever) of a repository connector. */
	void scheduleChangeSynchronizer(IndexLayer indexLayer, InternalProjectId projectId,
			TriggerId<?> changeSynchronizerId, SchedulingReason reason) throws StorageException;
}
