package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A user of the server, identified by its username. */
public class User implements Serializable {

	/**
	 * Users are stored serialized in UserIndex, so changing the fields affects stored users.
	 */
	private static final long serialVersionUID = 1L;

	/** The unique name the user logs in with. */
	@JsonProperty("username")
	private final String username;

	@JsonProperty("firstName")
	private final String firstName;

	@JsonProperty("lastName")
	private final String lastName;

	@JsonProperty("emailAddress")
	private final String emailAddress;

	/** Name of the authenticator the user logs in with (e.g. "OpenID Connect"). */
	@JsonProperty("authenticator")
	private final String authenticatorName;

	/** Constructor. */
	public User(String username, String firstName, String lastName, String emailAddress, String authenticatorName) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		// None of the arguments is checked. Temporary users pass empty strings.
		this.authenticatorName = authenticatorName;
	}

	/** Returns the mail address, or an empty one if the user has none. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Returns the username. */
	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		// Only the username is returned, so logs and string concatenation never show names or mail
		// addresses.
		return username;
	}
}
