/*
 * Retrieves changes from an ABAP repository through the same connector and status mirroring used
 * for persisting, so this step reports the SAP connection's state rather than its own results.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;

import org.conqat.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/**
 * Change retriever for ABAP repositories that are exported from an SAP connection.
 */
public class AbapChangeRetriever extends RepositoryChangeRetrieverBase {
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapConnectionStatusIndex sapConnectionStatusIndex;

	/**
	 * Configured as a step parameter object; the connection and both identifiers used below all
	 * come from this one instance.
	 */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Identifies this connector, and differs from the SAP connection identifier held on the
		// connector.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected @NonNull IProjectConnectorStatusUpdater getProjectConnectorStatusUpdater() {
		// Each call builds a new updater; any error, warning or healthy result passed to it is
		// dropped, and the SAP status is stored instead.
		return new AbapProjectRepositoryStatusUpdater(sapConnectionStatusIndex, connector.sapConnectionIdentifier,
				connectorStatusIndex, connector.getBaseParameters().getConnectionIdentifier());
	}
}
