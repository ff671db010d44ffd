package com.melnevo.index.repository.status;

import org.conqat.engine.persistence.store.StorageException;

/** Records in the {@link ProjectConnectorStatusIndex} how the run of an analysis step of a connector goes. */
public interface IProjectConnectorStatusUpdater {

	/** Records that the step started. */
	void storeConnectorInitStatus() throws StorageException;

	/** Records that the step succeeded. */
	void storeConnectorHealthyStatus() throws StorageException;

	/** Records a warning of the step. */
	void storeConnectorWarningStatus(String message) throws StorageException;

	/** Records that the step failed. */
	void storeConnectorErrorStatus(Throwable throwable) throws StorageException;

	/** Records the final status of the step: healthy, unless a warning or an error was recorded during the run. */
	void setConnectorStatusFromLogs() throws StorageException;
}
