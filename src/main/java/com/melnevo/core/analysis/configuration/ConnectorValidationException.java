package com.melnevo.core.analysis.configuration;

/** Signals that the options of a connector of a project configuration are invalid. */
public class ConnectorValidationException extends ProjectConfigurationException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		// Being a ProjectConfigurationException, it is rewrapped by loadAndValidateConnector.
		super(message);
	}
}
