package com.melnevo.index.repository.git.common;

/**
 * The kinds of voting of connectors on merge requests, each turned on and off by a connector option of its own. They
 * took over the former single voting option, see the project configuration migration to version 42.
 */
public enum EVotingConnectorOption {

	/** Findings of the merge request are reported. */
	FINDINGS_INTEGRATION("Enable findings integration"),

	/** Test gaps of the merge request are reported. */
	TEST_GAP_INTEGRATION("Enable test gap integration");

	/** The name of the connector option. */
	private final String optionName;

	EVotingConnectorOption(String optionName) {
		// The name is the key of the connector option, so changing it changes which option is
		// read.
		this.optionName = optionName;
	}

	/** Returns the name of the connector option. */
	public String getOptionName() {
		return optionName;
	}
}
