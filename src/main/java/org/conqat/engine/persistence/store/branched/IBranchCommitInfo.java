package org.conqat.engine.persistence.store.branched;

import org.conqat.engine.index.shared.CommitDescriptor;

/** A commit of a branching layer: a timestamp on a branch at which data was written. */
public interface IBranchCommitInfo {

	/** Returns the branch of the commit. */
	String getBranchName();

	/** Returns the timestamp of the commit. */
	long getTimestamp();

	/** Returns the commit as a descriptor. */
	default CommitDescriptor toCommitDescriptor() {
		// A new descriptor is built on each call from the branch name and timestamp.
		return new CommitDescriptor(getBranchName(), getTimestamp());
	}
}
