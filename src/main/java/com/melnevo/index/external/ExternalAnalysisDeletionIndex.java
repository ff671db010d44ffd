package com.melnevo.index.external;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The external upload commits of a project that are marked for deletion, each with the time it was marked. */
@Index(name = ExternalAnalysisDeletionIndex.NAME)
public class ExternalAnalysisDeletionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "external-analysis-deletion";

	/** The marking times by commit (service call format). */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public ExternalAnalysisDeletionIndex(IStore store) {
		// Keys are commits in service call format. Marking and lookup must use the same format, or
		// a marked commit is not found.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns those of the commits that are marked for deletion. */
	public Set<CommitDescriptor> findCommitsMarkedForDeletion(List<CommitDescriptor> commits) throws StorageException {
		// A set, so the order of the given commits is lost and duplicates are reported once.
		Set<CommitDescriptor> marked = new HashSet<>();
		for (CommitDescriptor commit : commits) {
			if (isCommitMarkedForDeletion(commit)) {
				marked.add(commit);
			}
		}
		return marked;
	}

	/** Returns whether the commit is marked for deletion. */
	public boolean isCommitMarkedForDeletion(CommitDescriptor commit) throws StorageException {
		// Only the presence of a marking time counts; its value does not.
		return delegate.getValue(commit.toServiceCallFormat()) != null;
	}

	/** Returns when the commit was marked for deletion; fails if it is not marked. */
	public long getDeletionTimeForCommit(CommitDescriptor commit) throws StorageException {
		// For an unmarked commit, the null value is unboxed to long and throws
		// NullPointerException.
		return delegate.getValue(commit.toServiceCallFormat());
	}
}
