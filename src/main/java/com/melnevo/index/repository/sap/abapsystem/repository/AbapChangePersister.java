/*
 * Persists repository changes for an ABAP repository exported from an SAP connection, and
 * delegates connection creation and identifiers to a single AbapRepositoryConnector. Status
 * reporting is redirected: the updater it returns copies the SAP connection's state into the
 * connector status index.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;

import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Change persister for ABAP repositories that are exported from an SAP connection.
 */
public class AbapChangePersister extends RepositoryChangePersisterBase {

	/**
	 * Only read here, to look up the SAP connection's state for the status updater.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapConnectionStatusIndex sapConnectionStatusIndex;
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException {
		// Hands this persister, together with its profiling monitor and parallel executor, to the
		// connector.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected @NonNull IProjectConnectorStatusUpdater getProjectConnectorStatusUpdater() {
		// Reads the status under the SAP identifier but writes it under the base-parameter
		// identifier; if the SAP index has no status, INIT with an empty message is stored.
		return new AbapProjectRepositoryStatusUpdater(sapConnectionStatusIndex, connector.sapConnectionIdentifier,
				connectorStatusIndex, connector.getBaseParameters().getConnectionIdentifier());
	}
}
