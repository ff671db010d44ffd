package com.melnevo.index.repository.sap.abapsystem.importer;

import java.io.Serializable;

/**
 * The versions of an SAP system as the SAP importer read them: the release of its ABAP platform (the SAP_BASIS release,
 * e.g. 758; 0 if unknown) and the version of the Melnevo Connector for SAP installed on it (see
 * {@link SapConnectorVersion}).
 */
public class SapVersion implements Serializable {

	/**
	 * Instances are stored serialized in SapVersionIndex, so changing this value or the fields can
	 * make recorded versions unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The version assumed for an SAP system whose versions were never read: unknown release, no connector. */
	private static final SapVersion DEFAULT_VERSION = new SapVersion(0, "0");

	/** The SAP_BASIS release, or 0 if unknown. */
	private final int abapRelease;

	/** The version of the Connector for SAP. */
	private final String connectorVersion;

	/** Constructor. */
	public SapVersion(int abapRelease, String connectorVersion) {
		this.abapRelease = abapRelease;
		this.connectorVersion = connectorVersion;
	}

	/** Returns the version assumed for an SAP system whose versions were never read. */
	public static SapVersion getDefaultVersion() {
		// One shared instance whose fields are final. Its connector version "0" parses to [0],
		// which is older than FIRST_CONNECTOR_RELEASE_WITH_DOCUMENTATION_ENDPOINT (2023.1.0).
		return DEFAULT_VERSION;
	}

	/** Returns the SAP_BASIS release, or 0 if unknown. */
	public int getAbapRelease() {
		return abapRelease;
	}

	/** Returns the version of the Connector for SAP. */
	public String getConnectorVersion() {
		return connectorVersion;
	}
}
