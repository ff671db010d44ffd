/*
 * Stores a connector's status in the shared status index as one run of a step goes on, through a
 * flag that lives as long as this instance. Callers record the start, then any warnings or errors,
 * and finish with setConnectorStatusFromLogs, which marks the run healthy only if this instance
 * recorded neither.
 */
package com.melnevo.index.repository.status;

import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;

import org.conqat.engine.persistence.store.StorageException;

/** Records the status of one run of an analysis step of a connector in the {@link ProjectConnectorStatusIndex}. */
public class DefaultProjectConnectorStatusUpdater implements IProjectConnectorStatusUpdater {

	/** The index. */
	private final ProjectConnectorStatusIndex connectorStatusIndex;

	/** The identifier of the connector. */
	private final String connectorIdentifier;

	/** Whether a warning or an error was recorded during this run. */
	private boolean problemRecorded = false;

	/** Constructor. */
	public DefaultProjectConnectorStatusUpdater(ProjectConnectorStatusIndex connectorStatusIndex,
			String connectorIdentifier) {
		this.connectorStatusIndex = connectorStatusIndex;
		this.connectorIdentifier = connectorIdentifier;
	}

	@Override
	public void storeConnectorInitStatus() throws StorageException {
		// A status is written only when none is stored yet, so a rerun keeps the last run's status
		// visible until it finishes.
		if (connectorStatusIndex.getStatus(connectorIdentifier) == null) {
			connectorStatusIndex.storeConnectorStatus(connectorIdentifier, EConnectorStatus.INIT, "");
		}
	}

	@Override
	public void storeConnectorHealthyStatus() throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectorIdentifier, EConnectorStatus.HEALTHY, "");
	}

	@Override
	public void storeConnectorWarningStatus(String message) throws StorageException {
		problemRecorded = true;
		connectorStatusIndex.storeConnectorStatus(connectorIdentifier, EConnectorStatus.WARNING, message);
	}

	@Override
	public void storeConnectorErrorStatus(Throwable throwable) throws StorageException {
		problemRecorded = true;
		// String.valueOf stores the text "null" when the throwable has no message.
		connectorStatusIndex.storeConnectorStatus(connectorIdentifier, EConnectorStatus.ERROR,
				String.valueOf(throwable.getMessage()));
	}

	@Override
	public void setConnectorStatusFromLogs() throws StorageException {
		// Any warning or error from this instance stays as the final status instead of being
		// overwritten with healthy.
		if (!problemRecorded) {
			storeConnectorHealthyStatus();
		}
	}
}
