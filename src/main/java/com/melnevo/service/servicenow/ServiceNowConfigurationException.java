package com.melnevo.service.servicenow;

/** Thrown when the ServiceNow export settings of projects are invalid. */
public class ServiceNowConfigurationException extends Exception {

	/**
	 * The serialization version is fixed; the class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNowConfigurationException(String message) {
		super(message);
	}
}
