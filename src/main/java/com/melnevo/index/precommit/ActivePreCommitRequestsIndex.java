package com.melnevo.index.precommit;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The pre-commit requests of a project that are still being analysed: the pre-commit commits (each on its
 * pre-commit branch, with the commit it is based on as first parent) and, per commit, its {@link PreCommitRequest}.
 * Commits are stored under {@code commit:<branch>:<timestamp>}, requests under {@code request:<branch>:<timestamp>};
 * a commit may be listed while its request is gone.
 */
@Index(name = ActivePreCommitRequestsIndex.NAME, valueClasses = { ParentedCommitDescriptor.class,
		PreCommitRequest.class })
public class ActivePreCommitRequestsIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "active-precommit-requests";

	/** Key prefix of the commits. */
	private static final String COMMIT_PREFIX = "commit:";

	/** Key prefix of the requests. */
	private static final String REQUEST_PREFIX = "request:";

	/** The commits. */
	private final ValueIndex<ParentedCommitDescriptor> commits;

	/** The requests. */
	private final ValueIndex<PreCommitRequest> requests;

	/** Constructor. */
	public ActivePreCommitRequestsIndex(IStore store) {
		// Both value indexes use the same store. Commits and requests are told apart only by their
		// key prefixes.
		commits = ValueIndex.forSerializable(store);
		requests = ValueIndex.forSerializable(store);
	}

	/** Returns the commits of all active pre-commit requests, in key order. */
	public List<ParentedCommitDescriptor> getPreCommitCommits() throws StorageException {
		// Only the values are returned. Their order is that of the key strings after "commit:".
		return commits.getEntriesStartingWith(COMMIT_PREFIX).getSecondList();
	}

	/** Returns the request of the pre-commit commit, if stored. */
	public Optional<PreCommitRequest> getRequest(CommitDescriptor commit) throws StorageException {
		// The key must be built in the same service call format under which requests are written.
		// The result is empty when the commit is listed but its request is gone.
		return Optional.ofNullable(requests.getValue(REQUEST_PREFIX + commit.toServiceCallFormat()));
	}
}
