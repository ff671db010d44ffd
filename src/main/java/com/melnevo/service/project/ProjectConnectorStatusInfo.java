package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;

import org.jspecify.annotations.Nullable;

/**
 * One row of the connector statuses of a project: the status of a connector, or (marked by
 * {@link EStatusSource#SAP_CONNECTION}) the state of the SAP connection of an ABAP connector.
 */
public class ProjectConnectorStatusInfo {

	/** The identifier of the connector. */
	@JsonProperty
	private final String connectorIdentifier;

	/** The type of the connector, or {@code null} if the project no longer configures it. */
	@JsonProperty
	private final @Nullable String connectorType;

	/** The status. */
	@JsonProperty
	private final EConnectorStatus status;

	/** What went wrong, or empty. */
	@JsonProperty
	private final String message;

	/** When the status was stored (milliseconds since the epoch), or {@code null} if this is not known. */
	@JsonProperty
	private final @Nullable Long timestamp;

	/** Where the status comes from. */
	@JsonProperty
	private final EStatusSource statusSource;

	/** Constructor. */
	public ProjectConnectorStatusInfo(String connectorIdentifier, @Nullable String connectorType,
			EConnectorStatus status, String message, @Nullable Long timestamp, EStatusSource statusSource) {
		// There are no getters, so these fields are read only through JSON serialization of the
		// annotated fields.
		this.connectorIdentifier = connectorIdentifier;
		this.connectorType = connectorType;
		this.status = status;
		this.message = message;
		// Rows for the SAP connection always pass null here.
		this.timestamp = timestamp;
		this.statusSource = statusSource;
	}

	/** Where a status comes from. */
	public enum EStatusSource {

		/** The connector's own analysis steps. */
		CONNECTOR,

		/** The SAP connection of an ABAP connector. */
		SAP_CONNECTION
	}
}
