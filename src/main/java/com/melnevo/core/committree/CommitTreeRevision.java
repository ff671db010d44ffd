package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a node of a {@link CommitTree}: a revision of the repository (e.g. a Git commit hash, or the timestamp of
 * an upload) on a branch. The same revision on two branches is two nodes.
 */
public class CommitTreeRevision implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The revision. */
	private final String revision;

	/** The branch. */
	private final String branchName;

	/** Constructor. */
	public CommitTreeRevision(String revision, String branchName) {
		// Nulls are rejected here, so equals and hashCode need no null checks.
		this.revision = Objects.requireNonNull(revision, "revision");
		this.branchName = Objects.requireNonNull(branchName, "branchName");
	}

	/** Constructor for a revision that is a timestamp. */
	public CommitTreeRevision(long timestamp, String branchName) {
		// For example, the timestamp 42 becomes "42", which equals a revision given as the string
		// "42" on the same branch.
		this(String.valueOf(timestamp), branchName);
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch. */
	public String getBranchName() {
		return branchName;
	}

	@Override
	public boolean equals(Object other) {
		// Both fields must match, so the same revision on two branches gives two distinct nodes.
		return other instanceof CommitTreeRevision otherRevision && revision.equals(otherRevision.revision)
				&& branchName.equals(otherRevision.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	@Override
	public String toString() {
		return branchName + ":" + revision;
	}
}
