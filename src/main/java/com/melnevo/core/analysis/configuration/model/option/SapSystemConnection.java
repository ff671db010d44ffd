package com.melnevo.core.analysis.configuration.model.option;

/**
 * The value of a connector option that names an SAP connection, i.e. the SAP system whose ABAP sources the SAP
 * importer exports into the connection's Git repository.
 */
public class SapSystemConnection {

	/** The identifier of the SAP connection. */
	private final String connectionIdentifier;

	/** Constructor. */
	public SapSystemConnection(String connectionIdentifier) {
		// Trimming makes " X " and "X" name the same connection. A blank value yields an empty
		// identifier, which isEmpty reports. A null value throws NullPointerException.
		this.connectionIdentifier = connectionIdentifier.trim();
	}

	/** Returns the identifier of the SAP connection. */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** Returns whether no SAP connection is named. */
	public boolean isEmpty() {
		return connectionIdentifier.isEmpty();
	}

	@Override
	public String toString() {
		return connectionIdentifier;
	}
}
