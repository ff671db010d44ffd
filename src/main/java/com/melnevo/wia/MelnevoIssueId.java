package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an issue (work item) of an issue tracker connected to a project: the id of the tracker connection and
 * the issue's id in that tracker. Its internal (and JSON) form is {@code <connection id>/<issue id>}.
 */
public final class MelnevoIssueId implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the issue tracker connection. */
	private final String connectionId;

	/** The id of the issue in the tracker. */
	private final String issueId;

	private MelnevoIssueId(String connectionId, String issueId) {
		this.connectionId = connectionId;
		this.issueId = issueId;
	}

	/**
	 * Parses the internal form {@code <connection id>/<issue id>}; the last slash separates the two, as connection
	 * ids may contain slashes. Fails with an {@link IllegalArgumentException} for malformed input.
	 */
	@JsonCreator
	public static MelnevoIssueId fromInternalId(String internalId) {
		// A null id is treated like an id without a slash.
		int separator = internalId == null ? -1 : internalId.lastIndexOf('/');
		// This rejects a missing slash (-1), a leading slash (0, an empty connection id) and a
		// trailing slash (an empty issue id).
		if (separator <= 0 || separator == internalId.length() - 1) {
			throw new IllegalArgumentException(
					"Expected an issue id of the form '<connection id>/<issue id>' but got '" + internalId + "'");
		}
		// For example, "a/b/c-1" gives connection "a/b" and issue "c-1", and getInternalId
		// rebuilds "a/b/c-1".
		return new MelnevoIssueId(internalId.substring(0, separator), internalId.substring(separator + 1));
	}

	@Override
	public boolean equals(Object other) {
		// Both parts must match; the parser guarantees that neither is null.
		return other instanceof MelnevoIssueId id && connectionId.equals(id.connectionId) && issueId.equals(id.issueId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectionId, issueId);
	}

	/** Returns the internal form. */
	@JsonValue
	public String getInternalId() {
		return connectionId + "/" + issueId;
	}

	@Override
	public String toString() {
		return getInternalId();
	}
}
