package com.melnevo.core.config;

/**
 * The configuration of this server instance as a whole, handed to the validation of options (see
 * {@code IOption#validate}) so that options can be checked against it.
 */
public class InstanceConfiguration {
	// no settings are read by the option validations yet
}
