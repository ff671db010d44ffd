package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

import org.conqat.engine.persistence.store.StorageException;

/**
 * The description of an SAP system that the server connects to, configured as an entry of the server multi-option
 * {@value #OPTION_NAME}; the entry's selector is the id of the SAP system, by which ABAP connectors name their SAP
 * connection. The SAP importer exports the system's ABAP sources into the connection's Git repository every import
 * interval; here the importer is a stand-in that exports the sources of a folder.
 */
public class AbapSystemDescription implements IOption {

	/**
	 * Fixed so that stored option values stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The folder whose ABAP sources (with their {@code *.metadata} files) the importer stand-in exports. */
	@JsonProperty("sourceFolder")
	public String sourceFolder;

	/** The seconds between two exports. */
	@JsonProperty("importIntervalSeconds")
	public long importIntervalSeconds = 60;

	/**
	 * The application server host of the SAP system's RFC connection ({@code host} or {@code host:port}), which also
	 * serves the HTTPS endpoints of the Connector for SAP.
	 */
	@JsonProperty("jcoAshost")
	public String jcoAshost;

	/** The user of the SAP system. */
	@JsonProperty("jcoUser")
	public String jcoUser;

	/** The password of the user. */
	@JsonProperty("jcoPasswd")
	public String jcoPasswd;

	/** The name of the server multi-option. */
	public static final String OPTION_NAME = "sap.abap.system";

	/** Returns the address of the SAP system's host for HTTPS requests, taken from the RFC parameters. */
	public String determineSystemHostAddress() {
		// Returned as configured, including any ":port", e.g. "host:8443".
		return jcoAshost;
	}

	/** Returns the ids of the SAP systems configured in the server options, in key order. */
	public static Set<String> getConfiguredSapSystemIds(ServerOptionIndex serverOptionIndex) throws StorageException {
		Set<String> ids = new LinkedHashSet<>();
		// Each key combines the option name and a selector. The selector is the SAP system id. The
		// LinkedHashSet keeps key order and drops repeated ids.
		for (String key : ServerOptionRegistry.getServerMultiOptionAll(OPTION_NAME, serverOptionIndex).keySet()) {
			ids.add(OptionRegistryBase.extractOptionNameAndSelector(key).getSecond());
		}
		return ids;
	}
}
