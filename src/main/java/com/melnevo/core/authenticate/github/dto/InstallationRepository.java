package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A repository that a GitHub App installation reaches, as GitHub answers it. */
public class InstallationRepository {

	/** The name of the repository. */
	@JsonProperty("name")
	private String name;

	/** The full name {@code <owner>/<name>}. */
	@JsonProperty("full_name")
	private String fullName;

	/** The owner. */
	@JsonProperty("owner")
	private Owner owner;

	/** The URL to clone the repository. */
	@JsonProperty("clone_url")
	private String cloneUrl;

	/** The URL of the repository's page. */
	@JsonProperty("html_url")
	private String htmlUrl;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the login of the owner. */
	public String getOwner() {
		// If the answer has no owner, owner is null and this throws NullPointerException.
		return owner.login;
	}

	@Override
	public boolean equals(Object other) {
		// Equality is by full name only, so the same repository reached through two installations
		// counts once in sets. Two instances without a full name are equal.
		return other instanceof InstallationRepository repository && Objects.equals(fullName, repository.fullName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fullName);
	}

	/** The owner (user or organization) of a repository. */
	private static class Owner {

		/**
		 * Jackson sets this private field directly.
		 */
		@JsonProperty("login")
		private String login;
	}
}
