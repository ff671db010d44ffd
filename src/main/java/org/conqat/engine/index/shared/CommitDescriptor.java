package org.conqat.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit of a project, identified by its branch and its timestamp (milliseconds since 1970). The timestamp
 * {@link #HEAD_TIMESTAMP} denotes the head of the branch.
 */
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	private static final long serialVersionUID = 1L;

	/** Timestamp that stands for the head of a branch. */
	public static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** Timestamp part of the service call format for the head of a branch. */
	/* package */ static final String HEAD = "HEAD";

	/** The branch of the commit. */
	private final String branchName;

	/** The timestamp of the commit. */
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		// Rejecting null lets equals, compareTo and hashCode use the branch name directly.
		this.branchName = Objects.requireNonNull(branchName, "branchName");
		this.timestamp = timestamp;
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this denotes the head of its branch rather than a fixed point in time. */
	public boolean isHeadCommit() {
		return timestamp == HEAD_TIMESTAMP;
	}

	/** Returns whether the other commit lies on the same branch. */
	public boolean isOnSameBranchAs(CommitDescriptor other) {
		return branchName.equals(other.getBranchName());
	}

	/** Returns the form {@code branch:timestamp} (or {@code branch:HEAD}) understood by services. */
	public String toServiceCallFormat() {
		// Example: branch main at 123 gives "main:123"; at HEAD_TIMESTAMP it gives "main:HEAD".
		return branchName + ":" + (isHeadCommit() ? HEAD : String.valueOf(timestamp));
	}

	/**
	 * Parses the {@link #toServiceCallFormat()} form. The last colon separates branch and timestamp, so branch names
	 * may contain colons. Fails with an {@link IllegalArgumentException} for malformed input.
	 */
	public static CommitDescriptor fromServiceCallFormat(String serviceCallFormat) {
		// "feature:x:123" splits into branch "feature:x" and timestamp 123.
		int separator = serviceCallFormat.lastIndexOf(':');
		if (separator < 0) {
			throw new IllegalArgumentException("Expected 'branch:timestamp' but got '" + serviceCallFormat + "'");
		}
		String timestamp = serviceCallFormat.substring(separator + 1);
		return new CommitDescriptor(serviceCallFormat.substring(0, separator), parseTimestamp(timestamp));
	}

	/** Parses a timestamp or {@link #HEAD}. */
	/* package */ static long parseTimestamp(String timestamp) {
		// Case-insensitive, so "head" also parses to HEAD_TIMESTAMP. Formatting it back gives
		// "HEAD".
		if (HEAD.equalsIgnoreCase(timestamp)) {
			return HEAD_TIMESTAMP;
		}
		try {
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			// Also covers an empty timestamp, as in "main:".
			throw new IllegalArgumentException("Invalid timestamp '" + timestamp + "'", e);
		}
	}

	/** Returns the unresolved descriptor that points at exactly this commit. */
	public UnresolvedCommitDescriptor toUnresolvedCommitDescriptor() {
		return new UnresolvedCommitDescriptor(branchName, timestamp);
	}

	/** Orders by timestamp, then by branch name. */
	@Override
	public int compareTo(CommitDescriptor other) {
		// Long.compare avoids the overflow of subtracting timestamps. HEAD_TIMESTAMP sorts after
		// every fixed time.
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		// Breaking ties by branch keeps the order consistent with equals.
		return branchName.compareTo(other.branchName);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CommitDescriptor commit && timestamp == commit.timestamp
				&& branchName.equals(commit.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}
