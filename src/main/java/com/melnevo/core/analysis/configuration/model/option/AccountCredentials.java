package com.melnevo.core.analysis.configuration.model.option;

/** The value of a connector option that names the credentials (an account) of an outside system. */
public class AccountCredentials {

	/** The name of the credentials. */
	private final String credentialsName;

	/** Constructor. */
	public AccountCredentials(String credentialsName) {
		this.credentialsName = credentialsName;
	}

	/** Returns the name of the credentials. */
	public String getCredentialsName() {
		return credentialsName;
	}

	@Override
	public String toString() {
		// Returns the bare name, so getAllOptions shows it and setOption can rebuild the object
		// through the String constructor.
		return credentialsName;
	}
}
