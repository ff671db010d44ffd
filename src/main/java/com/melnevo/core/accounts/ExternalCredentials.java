package com.melnevo.core.accounts;

import java.io.Serializable;

/** Named credentials of an outside system: where it is and how to log in (user name and password or token). */
public class ExternalCredentials implements Serializable {

	/**
	 * The credentials are stored by Java serialization in the ExternalCredentialsIndex, so keep
	 * this value in step with the fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The name under which connectors refer to the credentials. */
	public final String name;

	/** The location of the outside system, e.g. the URL of a repository. */
	public final String uri;

	/** The user name, or {@code null}. */
	public final String username;

	/** The password or access token, or {@code null}. */
	public final String password;

	/** Constructor for credentials without a login. */
	public ExternalCredentials(String name, String uri) {
		// Both the user name and the password are null here.
		this(name, uri, null, null);
	}

	/** Constructor. */
	public ExternalCredentials(String name, String uri, String username, String password) {
		this.name = name;
		this.uri = uri;
		this.username = username;
		this.password = password;
	}
}
