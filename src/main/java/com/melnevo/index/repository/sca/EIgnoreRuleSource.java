package com.melnevo.index.repository.sca;

/** Where the violations that an ignore rule is meant for come from. */
public enum EIgnoreRuleSource {

	/** Violations that JFrog Xray reports through a connector: the rule is pushed to Xray. */
	JFROG_XRAY(true),

	/** Violations of uploaded vulnerability reports: the rule is kept here only. */
	VULNERABILITY_REPORT(false);

	private final boolean pushesToConnector;

	/**
	 * Every source must state whether its rules are mirrored on the connector's system; the flag
	 * is fixed per constant.
	 */
	EIgnoreRuleSource(boolean pushesToConnector) {
		this.pushesToConnector = pushesToConnector;
	}

	/** Returns whether rules of this source are created and deleted on the connector's system too. */
	public boolean pushesToConnector() {
		return pushesToConnector;
	}
}
