package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Arrays;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Which integrations with its code collaboration platform a connector enables. */
public final class CcpIntegrationFeatureEnablements {

	private CcpIntegrationFeatureEnablements() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the connector enables any integration, i.e. any {@link EVotingConnectorOption} that its option
	 * does not switch off ({@code false}); each is on by default.
	 */
	public static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		return Arrays.stream(EVotingConnectorOption.values())
				.anyMatch(option -> !"false".equalsIgnoreCase(connector.getOptionValue(option.getOptionName())));
	}
}
