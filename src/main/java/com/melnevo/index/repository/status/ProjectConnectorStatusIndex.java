package com.melnevo.index.repository.status;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** Keeps the {@link ProjectConnectorStatus} of each connector of a project. */
@Index(name = ProjectConnectorStatusIndex.NAME, valueClasses = ProjectConnectorStatus.class)
public class ProjectConnectorStatusIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "project-connector-status";

	/** The statuses by connector identifier. */
	private final ValueIndex<ProjectConnectorStatus> delegate;

	/** Constructor. */
	public ProjectConnectorStatusIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the status of the connector. */
	public void storeConnectorStatus(String connectorIdentifier, ProjectConnectorStatus.EConnectorStatus status,
			String message) throws StorageException {
		// Storing replaces the connector's previous status. The timestamp is taken now, on the
		// server clock, not when the step started.
		delegate.setValue(connectorIdentifier,
				new ProjectConnectorStatus(connectorIdentifier, status, message, System.currentTimeMillis()));
	}

	/** Returns the status of the connector, or {@code null} if it has none. */
	public ProjectConnectorStatus getStatus(String connectorIdentifier) throws StorageException {
		return delegate.getValue(connectorIdentifier);
	}

	/** Returns the statuses of all connectors, ordered by connector identifier. */
	public List<ProjectConnectorStatus> getAllStatuses() throws StorageException {
		// All keys are read first, then their values, in two calls.
		return delegate.getValues(delegate.getAllKeys());
	}
}
