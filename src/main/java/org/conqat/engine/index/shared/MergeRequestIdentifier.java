package org.conqat.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Identifies a merge request by the name of its repository (as configured in the connector) and its id on the
 * platform. The string form is {@code <repository name>/<id>}, e.g. {@code my-project/my-repo/1234}.
 */
public final class MergeRequestIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the repository. */
	public final String repositoryName;

	/** The id of the merge request within the repository. */
	public final long id;

	/** Constructor. */
	@JsonCreator
	public MergeRequestIdentifier(@JsonProperty("repositoryName") String repositoryName, @JsonProperty("id") long id) {
		this.repositoryName = Objects.requireNonNull(repositoryName, "repositoryName");
		this.id = id;
	}

	/** Returns the repository name. */
	public String repositoryName() {
		return repositoryName;
	}

	/** Returns the merge request id. */
	public long id() {
		return id;
	}

	/**
	 * Parses the form {@code <repository name>/<id>}; the last slash separates the two, as repository names may
	 * contain slashes. Fails with an {@link IllegalArgumentException} for malformed input.
	 */
	public static MergeRequestIdentifier fromString(String identifier) {
		// Null becomes -1, so it fails with the same IllegalArgumentException as a missing slash.
		int separator = identifier == null ? -1 : identifier.lastIndexOf('/');
		// Also rejects an empty repository name, as in "/12".
		if (separator <= 0) {
			throw new IllegalArgumentException(
					"Expected '<repository name>/<merge request id>' but got '" + identifier + "'");
		}
		try {
			// "my-project/my-repo/1234" gives repository "my-project/my-repo" and id 1234. "a/"
			// fails because an empty id does not parse.
			return new MergeRequestIdentifier(identifier.substring(0, separator),
					Long.parseLong(identifier.substring(separator + 1)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid merge request id in '" + identifier + "'", e);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MergeRequestIdentifier identifier && id == identifier.id
				&& repositoryName.equals(identifier.repositoryName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

	@Override
	public String toString() {
		// The inverse of fromString.
		return repositoryName + "/" + id;
	}
}
