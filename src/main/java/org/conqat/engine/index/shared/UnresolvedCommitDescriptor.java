package org.conqat.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit as requested by a user before it is resolved against a project: the branch may be {@code null}, meaning
 * the project's default branch, and the timestamp may be {@link CommitDescriptor#HEAD_TIMESTAMP}, meaning the head
 * of the branch.
 */
public class UnresolvedCommitDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The head of the default branch. */
	public static final UnresolvedCommitDescriptor DEFAULT_HEAD = new UnresolvedCommitDescriptor(null,
			CommitDescriptor.HEAD_TIMESTAMP);

	/** The branch, or {@code null} for the default branch. */
	private final String branchName;

	/** The timestamp or {@link CommitDescriptor#HEAD_TIMESTAMP}. */
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public UnresolvedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp) {
		// Nothing is validated here: a null branch means the default branch, and the timestamp is
		// taken as given.
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the head of the given branch ({@code null} for the default branch). */
	public static UnresolvedCommitDescriptor latestOnBranch(String branchName) {
		return new UnresolvedCommitDescriptor(branchName, CommitDescriptor.HEAD_TIMESTAMP);
	}

	/** Returns the branch name, or {@code null} for the default branch. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp, {@link CommitDescriptor#HEAD_TIMESTAMP} for the head. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this denotes the head of its branch. */
	public boolean isHeadCommit() {
		return timestamp == CommitDescriptor.HEAD_TIMESTAMP;
	}

	/** Returns whether this is the head of the default branch. */
	public boolean isDefaultAtHead() {
		// A descriptor that names the default branch explicitly is not default-at-head. It also
		// does not equal DEFAULT_HEAD.
		return branchName == null && isHeadCommit();
	}

	@Override
	public boolean equals(Object other) {
		// Branches are compared null-safely, so two default-branch descriptors with the same
		// timestamp are equal.
		return other instanceof UnresolvedCommitDescriptor commit && timestamp == commit.timestamp
				&& Objects.equals(branchName, commit.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns {@code [branch:]timestamp}, with {@code HEAD} for the head, as users write it. */
	@Override
	public String toString() {
		// Gives e.g. "1700000000000" for the default branch, or "main:1700000000000" for a named
		// one. The head uses CommitDescriptor.HEAD in place of the number.
		String time = isHeadCommit() ? CommitDescriptor.HEAD : String.valueOf(timestamp);
		if (branchName == null) {
			return time;
		}
		return branchName + ":" + time;
	}
}
