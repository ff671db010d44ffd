package org.conqat.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit together with its parent commits, the first parent first. Equality and order are those of the plain
 * commit, so a parented commit equals the {@link CommitDescriptor} of the same branch and timestamp.
 */
public class ParentedCommitDescriptor extends CommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** The parent commits, the first parent first; empty for a root commit. */
	private final ArrayList<CommitDescriptor> parentCommits;

	/** Constructor. */
	@JsonCreator
	public ParentedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty("parentCommits") List<CommitDescriptor> parentCommits) {
		super(branchName, timestamp);
		// Copies the list, so later changes by the caller do not reach this object.
		this.parentCommits = new ArrayList<>(parentCommits);
	}

	/** Returns the plain commit without parent information. */
	public CommitDescriptor getCommit() {
		// A new plain instance; it equals this object but is not a ParentedCommitDescriptor.
		return new CommitDescriptor(getBranchName(), getTimestamp());
	}

	/** Returns the parent commits, the first parent first. */
	public List<CommitDescriptor> getParentCommits() {
		// Read-only view, so callers cannot change the parents.
		return Collections.unmodifiableList(parentCommits);
	}

	/** Returns the first parent, or {@code null} for a root commit. */
	public CommitDescriptor getFirstParentCommit() {
		if (parentCommits.isEmpty()) {
			// A root commit has no parents.
			return null;
		}
		return parentCommits.getFirst();
	}
}
