package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An implementation of the {@link IProjectConnectorStatusUpdater} for ABAP connectors. Instead of storing its own
 * status, it copies the status of the connected SAP connection into the connector status index.
 */
@NullMarked
public class AbapProjectRepositoryStatusUpdater implements IProjectConnectorStatusUpdater {

	/**
	 * Source of truth for the status. The updater only reads from this index.
	 */
	private final SapConnectionStatusIndex sapConnectionStatusIndex;
	private final String sapConnectionIdentifier;
	/**
	 * Target index. Entries are keyed by connectorIdentifier, not by the SAP connection
	 * identifier.
	 */
	private final ProjectConnectorStatusIndex connectorStatusIndex;
	private final String connectorIdentifier;

	public AbapProjectRepositoryStatusUpdater(SapConnectionStatusIndex sapConnectionStatusIndex,
			String sapConnectionIdentifier, ProjectConnectorStatusIndex connectorStatusIndex,
			String connectorIdentifier) {
		this.sapConnectionStatusIndex = sapConnectionStatusIndex;
		this.sapConnectionIdentifier = sapConnectionIdentifier;
		this.connectorStatusIndex = connectorStatusIndex;
		this.connectorIdentifier = connectorIdentifier;
	}

	/**
	 * Will copy the current status of the connected sapConnection.
	 *
	 * @param throwable will not be reported
	 */
	@Override
	public void storeConnectorErrorStatus(Throwable throwable) throws StorageException {
		// The throwable is dropped. An import failure shows only if the SAP connection state
		// itself records one.
		syncSapConnectionStatus();
	}

	/**
	 * Will copy the current status of the connected sapConnection.
	 */
	@Override
	public void storeConnectorHealthyStatus() throws StorageException {
		syncSapConnectionStatus();
	}

	/**
	 * Will copy the current status of the connected sapConnection.
	 */
	@Override
	public void storeConnectorInitStatus() throws StorageException {
		syncSapConnectionStatus();
	}

	/**
	 * Will copy the current status of the connected sapConnection.
	 *
	 * @param message will not be reported
	 */
	@Override
	public void storeConnectorWarningStatus(String message) throws StorageException {
		// The warning message is dropped in the same way.
		syncSapConnectionStatus();
	}

	/**
	 * Will copy the current status from the sapConnection.
	 */
	@Override
	public void setConnectorStatusFromLogs() throws StorageException {
		syncSapConnectionStatus();
	}

	/**
	 * Every store method ends up here, so the stored connector status always reflects the SAP
	 * connection and never the reported throwable or message.
	 */
	private void syncSapConnectionStatus() throws StorageException {
		Pair<SapConnectionStatusIndex.ESapConnectionState, @Nullable String> sapConnectionStatus = sapConnectionStatusIndex.getStatus(sapConnectionIdentifier);

		// When the SAP connection has no recorded status, the connector is shown as INIT with an
		// empty message, not as an error.
		if (sapConnectionStatus == null) {
			connectorStatusIndex.storeConnectorStatus(connectorIdentifier, ProjectConnectorStatus.EConnectorStatus.INIT, "");
			return;
		}

		// A null SAP message is stored as the empty string, so the status index never receives
		// null.
		String message = StringUtils.emptyIfNull(sapConnectionStatus.getSecond());

		connectorStatusIndex.storeConnectorStatus(connectorIdentifier,
				sapConnectionStatus.getFirst().convertToProjectConnectorStatus(),
				message);
	}
}
