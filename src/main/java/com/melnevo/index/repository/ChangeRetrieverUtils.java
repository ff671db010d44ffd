package com.melnevo.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.rollback.RollbackRequest.ERollbackInclusiveness;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the repository change retrievers and persisters: which commits they skip and how they roll back. */
public final class ChangeRetrieverUtils {

	private ChangeRetrieverUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the oracle that skips, on every branch but the default branch, the revisions that the default branch
	 * contains (the history the branch shares with it), given the revision of the head of the default branch (as the
	 * repository names it; {@code null} if it has none). A branch then starts where it leaves the default branch. The
	 * oracle serves one scheduling: it reads the default branch's history of a tree once, when it first asks about a
	 * node of another branch.
	 */
	public static CommitTree.ISkipOracle buildSkipOracle(MetaIndex projectMetaIndex,
			IRevisionSupplier latestRevisionForDefaultBranch) throws StorageException, RepositoryException {
		Optional<String> defaultBranch = projectMetaIndex.getDefaultBranchNameIfExists();
		String defaultHeadRevision = latestRevisionForDefaultBranch.get();
		if (defaultBranch.isEmpty() || defaultHeadRevision == null) {
			// Without a default branch or a head revision, no node is ever skipped.
			return (node, tree) -> false;
		}
		CommitTreeRevision defaultHead = new CommitTreeRevision(defaultHeadRevision, defaultBranch.get());
		// Keys compare by identity, so the history is read once per tree object, and only when a
		// node of another branch is first asked about.
		Map<CommitTree, Set<String>> defaultHistoryByTree = new IdentityHashMap<>();
		// Nodes of the default branch itself are never skipped. For example, if a branch leaves
		// the default branch after r3, then r1 to r3 are skipped on that branch and its own
		// commits are kept.
		return (node, tree) -> !node.getBranchName().equals(defaultBranch.get()) && defaultHistoryByTree
				.computeIfAbsent(tree, history -> getFirstParentHistory(tree, defaultHead))
				.contains(node.getRevision().getRevision());
	}

	/** Returns the revisions from the node of the revision back along the first parents. */
	private static Set<String> getFirstParentHistory(CommitTree tree, CommitTreeRevision head) {
		Set<String> revisions = new HashSet<>();
		CommitTreeNode node = tree.getNodeByRevision(head);
		// add() returns false on a revision already seen, so a cycle ends the walk. It also ends
		// at a root or at a parent missing from the tree.
		while (node != null && revisions.add(node.getRevision().getRevision())) {
			List<CommitTreeRevision> parents = node.getParentRevisions();
			// Only the first parent is followed, so commits that reached the default branch
			// through a merge's other parents are not skipped.
			node = parents.isEmpty() ? null : tree.getNodeByRevision(parents.getFirst());
		}
		return revisions;
	}

	/**
	 * Returns the request that rolls back the branches of the exception to the commits it names (the last commit that
	 * stays), with the branch names as the analysis knows them. The nodes of those branches after these commits leave
	 * the commit tree (if given), so that the repository's revisions take their place at the next expansion.
	 */
	public static List<IPostTriggerAction.RequestRollback> createRollbackRequestForExceptions(
			BranchRenamingCommitTreeFacade commitTree, RepositoryNeedsRollbackException exception)
			throws StorageException {
		RollbackRequest.Builder builder = RollbackRequest.builder().withReason(exception.getMessage());
		for (Map.Entry<String, Long> rollback : exception.getRollbackTimestampsByBranch().entrySet()) {
			// EXCLUSIVE means the named commit stays and only later commits are rolled back.
			builder.withRollbackCommit(new CommitDescriptor(rollback.getKey(), rollback.getValue()),
					ERollbackInclusiveness.EXCLUSIVE);
			if (commitTree != null) {
				// Nodes are removed for every branch first, and the tree is persisted once after
				// the loop.
				commitTree.getCommitTree().removeNodesAfter(rollback.getKey(), rollback.getValue());
			}
		}
		if (commitTree != null) {
			commitTree.persist();
		}
		return List.of(new IPostTriggerAction.RequestRollback(builder.build()));
	}

	/**
	 * Returns the scheduled node of the commit to the state of a new node, so that it is scheduled again, and returns
	 * the request that rolls the analysis back to before the commit (and as the exceptions name it).
	 */
	public static List<IPostTriggerAction.RequestRollback> resetCommitTreeAndCreateRollbackRequest(
			CommitDescriptor schedulingCommit, CommitTreeIndex commitTreeIndex,
			BranchRenamingCommitTreeFacade commitTree, RepositoryNeedsRollbackException... exceptions)
			throws StorageException {
		// Without a facade, the tree is loaded fresh from the index.
		CommitTree tree = commitTree == null ? commitTreeIndex.loadTree() : commitTree.getCommitTree();
		CommitTreeNode node = tree.findScheduledNodeByAdjustedCommitDescriptor(schedulingCommit);
		if (node != null) {
			// The reset happens before persisting so the new state is stored. If no node is found,
			// the tree is not written, but the rollback is still requested.
			node.reset();
			tree.persist();
		}
		RollbackRequest.Builder builder = RollbackRequest.builder()
				.withReason("Analysis of " + schedulingCommit + " is repeated")
				.withRollbackCommit(schedulingCommit, ERollbackInclusiveness.INCLUSIVE);
		for (RepositoryNeedsRollbackException exception : exceptions) {
			exception.getRollbackTimestampsByBranch().forEach((branch, timestamp) -> builder
					.withRollbackCommit(new CommitDescriptor(branch, timestamp), ERollbackInclusiveness.EXCLUSIVE));
		}
		return List.of(new IPostTriggerAction.RequestRollback(builder.build()));
	}

	/** Gives the revision of the head of the default branch. */
	@FunctionalInterface
	public interface IRevisionSupplier {

		/** Returns the revision, or {@code null} if there is none. */
		String get() throws StorageException, RepositoryException;
	}
}
