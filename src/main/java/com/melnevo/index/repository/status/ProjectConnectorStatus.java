package com.melnevo.index.repository.status;

import java.io.Serializable;

/**
 * The status of a connector of a project as its last analysis step left it.
 *
 * @param connectorIdentifier the identifier of the connector
 * @param status the status
 * @param message what went wrong, or empty
 * @param timestamp when the status was stored (milliseconds since the epoch)
 */
public record ProjectConnectorStatus(String connectorIdentifier, EConnectorStatus status, String message,
		long timestamp) implements Serializable {

	/** The status of a connector. */
	public enum EConnectorStatus {

		/** The connector is being initialized or has not run yet. */
		INIT,

		/** The connector's last run succeeded. */
		HEALTHY,

		/** The connector's last run succeeded with a warning, e.g. a rollback. */
		WARNING,

		/** The connector's last run failed. */
		ERROR
	}
}
