package com.melnevo.index.repository;

import org.conqat.engine.index.shared.CommitDescriptor;

/** The first and the last commit of an issue's changes. */
public class FirstLastCommit {

	/** The first commit. */
	public final CommitDescriptor firstCommit;

	/** The last commit. */
	public final CommitDescriptor lastCommit;

	/** Constructor. */
	public FirstLastCommit(CommitDescriptor firstCommit, CommitDescriptor lastCommit) {
		// Neither commit is checked here for null or for which of the two comes first.
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}
}
