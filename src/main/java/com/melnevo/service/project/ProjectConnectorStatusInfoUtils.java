package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import com.melnevo.service.project.ProjectConnectorStatusInfo.EStatusSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Builds the rows of the connector statuses of a project. */
public final class ProjectConnectorStatusInfoUtils {

	private ProjectConnectorStatusInfoUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a row per stored connector status, with the connector's type if the project still configures it. An ABAP
	 * connector's row is followed by a row with the state of its SAP connection: an error if no configured SAP system
	 * has its id, else the recorded state ({@link EConnectorStatus#INIT} if none is recorded).
	 */
	public static List<ProjectConnectorStatusInfo> buildStatusInfos(List<ProjectConnectorStatus> statuses,
			Map<String, ConnectorConfiguration> connectorsByIdentifier,
			SapConnectionStatusIndex sapConnectionStatusIndex, Set<String> knownSapSystemIds)
			throws StorageException {
		List<ProjectConnectorStatusInfo> infos = new ArrayList<>();
		// Rows follow the order of the given statuses, and an ABAP connector's SAP row comes
		// directly after its own row. A configured connector with no stored status gets no row.
		for (ProjectConnectorStatus status : statuses) {
			// If the project no longer configures the connector, its type is null and no SAP row
			// is added, even for an ABAP connector.
			ConnectorConfiguration connector = connectorsByIdentifier.get(status.connectorIdentifier());
			infos.add(new ProjectConnectorStatusInfo(status.connectorIdentifier(),
					connector == null ? null : connector.getRawType(), status.status(), status.message(),
					status.timestamp(), EStatusSource.CONNECTOR));
			if (connector != null && connector.isRepositoryType(ERepositoryConnector.ABAP_GIT)) {
				infos.add(buildSapConnectionInfo(status.connectorIdentifier(), connector, sapConnectionStatusIndex,
						knownSapSystemIds));
			}
		}
		return infos;
	}

	/** Returns the row with the state of the SAP connection of the ABAP connector. */
	private static ProjectConnectorStatusInfo buildSapConnectionInfo(String connectorIdentifier,
			ConnectorConfiguration connector, SapConnectionStatusIndex sapConnectionStatusIndex,
			Set<String> knownSapSystemIds) throws StorageException {
		String sapConnection = connector
				.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME);
		// INIT stays when the SAP system is known but the index records no state for it.
		EConnectorStatus status = EConnectorStatus.INIT;
		String message = "";
		// A missing option also counts as unconfigured, and the message then shows 'null'.
		if (sapConnection == null || !knownSapSystemIds.contains(sapConnection)) {
			status = EConnectorStatus.ERROR;
			message = "The SAP connection '" + sapConnection + "' is not configured on the server.";
		} else {
			// The index is queried only for SAP system ids known on the server.
			Pair<SapConnectionStatusIndex.ESapConnectionState, String> sapStatus = sapConnectionStatusIndex
					.getStatus(sapConnection);
			if (sapStatus != null) {
				status = sapStatus.getFirst().convertToProjectConnectorStatus();
				// A null detail text becomes "", so the message is never null.
				message = StringUtils.emptyIfNull(sapStatus.getSecond());
			}
		}
		// No timestamp is available for the SAP state, so this row always has a null timestamp.
		return new ProjectConnectorStatusInfo(connectorIdentifier, connector.getRawType(), status, message, null,
				EStatusSource.SAP_CONNECTION);
	}
}
