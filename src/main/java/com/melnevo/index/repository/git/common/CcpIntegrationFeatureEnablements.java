package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Which integrations with its code collaboration platform a connector enables. */
public final class CcpIntegrationFeatureEnablements {

	/** The connector option that switches voting on merge requests off ({@code false}); on by default. */
	public static final String VOTING_ENABLED_OPTION = "Voting enabled";

	private CcpIntegrationFeatureEnablements() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the connector enables any integration, i.e. voting. */
	public static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		// Only "false", in any case, switches voting off. A missing option (null) or any other
		// value counts as enabled.
		return !"false".equalsIgnoreCase(connector.getOptionValue(VOTING_ENABLED_OPTION));
	}
}
