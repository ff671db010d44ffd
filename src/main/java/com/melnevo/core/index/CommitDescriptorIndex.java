package com.melnevo.core.index;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The commits of a project with their parents, per branch. Keys are the branch name, a separator and the timestamp
 * padded to a fixed width, so a prefix scan over a branch returns its commits oldest first.
 */
@Index(name = CommitDescriptorIndex.NAME, valueClasses = ParentedCommitDescriptor.class)
public class CommitDescriptorIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "commit-descriptors";

	/** Separates branch name and timestamp in keys; branch names never contain it. */
	private static final String SEPARATOR = "\u0000";

	/** The commits keyed by branch and timestamp. */
	private final ValueIndex<ParentedCommitDescriptor> delegate;

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Opens the (non-historised) index of the project. */
	public static CommitDescriptorIndex open(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openProjectIndex(projectId, CommitDescriptorIndex.class, null);
	}

	/** Stores the commit (replacing one with the same branch and timestamp). */
	public void addCommit(ParentedCommitDescriptor commit) throws StorageException {
		delegate.setValue(createKey(commit), commit);
	}

	/** Removes the commits of the kept commit's branch that are later than it. */
	public void removeCommitsAfter(CommitDescriptor keptCommit) throws StorageException {
		for (ParentedCommitDescriptor commit : getCommitsForBranch(keptCommit.getBranchName())) {
			if (commit.getTimestamp() > keptCommit.getTimestamp()) {
				delegate.removeValue(createKey(commit));
			}
		}
	}

	/** Returns the stored commit with the branch and timestamp of the given one, or {@code null}. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return delegate.getValue(createKey(commit));
	}

	/** Returns the commits of the branch, oldest first. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		return delegate.getEntriesStartingWith(branchName + SEPARATOR).getSecondList();
	}

	/** Returns the commits of all branches, each branch's oldest first. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		return delegate.getEntriesStartingWith("").getSecondList();
	}

	/** Returns the newest commit of the branch, if it has any. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(branchName);
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(commits.getLast());
	}

	/**
	 * Returns the newest commit stored on the branch of the given commit whose timestamp lies between the minimum
	 * timestamp and the commit's timestamp (both inclusive). For a head commit this is the newest commit of the
	 * branch.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long minimumTimestamp)
			throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(commit.getBranchName());
		for (ParentedCommitDescriptor candidate : commits.reversed()) {
			if (candidate.getTimestamp() < minimumTimestamp) {
				break;
			}
			if (candidate.getTimestamp() <= commit.getTimestamp()) {
				return Optional.of(candidate);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the commits reachable from the given end commit through all parents, including the end commit, whose
	 * timestamps are after the start timestamp (exclusive), newest first. If the end commit is not stored (e.g. a
	 * head commit), the walk starts at the newest stored commit of its branch at or before it.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor endCommit, long startTimestamp)
			throws StorageException {
		List<ParentedCommitDescriptor> history = new ArrayList<>();
		Optional<CommitDescriptor> start = getFirstActualCommitBeforeOrAt(endCommit, Long.MIN_VALUE);
		if (start.isEmpty()) {
			return history;
		}
		Set<CommitDescriptor> visited = new HashSet<>();
		Deque<CommitDescriptor> toVisit = new ArrayDeque<>();
		toVisit.add(start.get());
		while (!toVisit.isEmpty()) {
			CommitDescriptor next = toVisit.poll();
			if (next.getTimestamp() <= startTimestamp || !visited.add(next)) {
				continue;
			}
			ParentedCommitDescriptor commit = getCommit(next);
			if (commit != null) {
				history.add(commit);
				toVisit.addAll(commit.getParentCommits());
			}
		}
		history.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed());
		return history;
	}

	private static String createKey(CommitDescriptor commit) {
		return commit.getBranchName() + SEPARATOR + String.format("%019d", commit.getTimestamp());
	}
}
