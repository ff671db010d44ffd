package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Calculates which files a scheduled commit of a repository changed, relative to its first parent. */
public final class RepositoryChangeSetCalculator {

	private RepositoryChangeSetCalculator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Calculates the changes of the node's revision as changes of the scheduling commit. A commit without changes is
	 * empty unless empty commits are kept or it is the first analysed commit of its branch, which must exist.
	 */
	public static Result calculateChangeSet(CommitDescriptorIndex commitDescriptorIndex,
			EEmptyCommitsStrategy emptyCommitsStrategy, BranchRenamingCommitTreeFacade commitTree,
			IRepositoryConnection connection, CommitDescriptor schedulingCommit, CommitTreeNode node)
			throws RepositoryException, StorageException {
		List<CommitTreeRevision> parents = node.getParentRevisions();
		// Only the first parent is compared against, so a merge with parents A and B is diffed
		// against A alone. A root commit passes null, which asks for all files of the revision.
		String parentRevision = parents.isEmpty() ? null : parents.getFirst().getRevision();
		List<RepositoryChangeEntry> changes = connection.getChanges(node, parentRevision, schedulingCommit);
		// Dropped as empty only if there are no changes, empty commits are skipped and the branch
		// already has a latest commit. The first commit of a branch is thus always kept.
		boolean wasEmpty = changes.isEmpty() && emptyCommitsStrategy == EEmptyCommitsStrategy.SKIP
				&& commitDescriptorIndex.getLatestCommitForBranch(schedulingCommit.getBranchName()).isPresent();
		// Holds exactly one pair, the node's revision under this connection, mapped to the
		// scheduling commit.
		PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> seenRevisions = PairList.from(
				new RepositoryRevisionIndex.RevisionAndRepository(node.getRevision().getRevision(),
						connection.getConnectionIdentifier()), schedulingCommit);
		return new Result(wasEmpty, seenRevisions, changes);
	}

	/** Whether commits without changes are kept in the history. */
	public enum EEmptyCommitsStrategy {

		/** Empty commits are kept. */
		KEEP,

		/** Empty commits are dropped. */
		SKIP;

		/** Returns the strategy for the flag. */
		public static EEmptyCommitsStrategy of(boolean keepEmptyCommits) {
			return keepEmptyCommits ? KEEP : SKIP;
		}
	}

	/**
	 * The changes of a commit.
	 *
	 * @param wasEmpty whether the commit is dropped as empty
	 * @param seenRevisions the revisions that the calculation analysed, with their commits
	 * @param changeEntriesToAdd the changed files
	 */
	public record Result(boolean wasEmpty,
			PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> seenRevisions,
			List<RepositoryChangeEntry> changeEntriesToAdd) {
	}
}
