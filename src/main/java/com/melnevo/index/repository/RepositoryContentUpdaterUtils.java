package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.List;

import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the steps that store what the commits of a connector bring to the project. */
public final class RepositoryContentUpdaterUtils {

	private RepositoryContentUpdaterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the nodes besides the commit's own whose changes have to be processed for it, nearest first: if the
	 * commit is the first of its branch (its first parent lies on another branch), the nodes of the branch it forked
	 * from, from the fork point back along first parents ({@link EChangeEntryOrigin#BRANCH_ORIGIN}); and, if merges
	 * are included, the nodes of its further parents ({@link EChangeEntryOrigin#MERGE}). Fails if a parent has no
	 * node in the tree.
	 */
	public static PairList<ICommitTreeNode, EChangeEntryOrigin> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor commit, ICommitTreeNode commitNode, BranchRenamingCommitTreeFacade commitTree,
			CommitDescriptorIndex commitDescriptorIndex, boolean includeMerges) throws CommitResolutionException {
		PairList<ICommitTreeNode, EChangeEntryOrigin> nodes = new PairList<>();
		List<CommitTreeRevision> parents = commitNode.getParentRevisions();
		// A root commit needs no further nodes.
		if (parents.isEmpty()) {
			return nodes;
		}
		// A fork is recognised only by the first parent carrying another branch name.
		if (!parents.getFirst().getBranchName().equals(commitNode.getBranchName())) {
			ICommitTreeNode origin = resolve(commitTree, parents.getFirst());
			// Follows first parents down to a root. A feature branch forked at M3 of main M1←M2←M3
			// yields M3, M2, M1, in that order. A parent without a node throws.
			while (origin != null) {
				nodes.add(origin, EChangeEntryOrigin.BRANCH_ORIGIN);
				List<CommitTreeRevision> originParents = origin.getParentRevisions();
				origin = originParents.isEmpty() ? null : resolve(commitTree, originParents.getFirst());
			}
		}
		if (includeMerges) {
			// The sublist is empty for a single-parent commit; only the merged parents themselves
			// are added, not their history.
			for (CommitTreeRevision mergedParent : parents.subList(1, parents.size())) {
				nodes.add(resolve(commitTree, mergedParent), EChangeEntryOrigin.MERGE);
			}
		}
		return nodes;
	}

	private static ICommitTreeNode resolve(BranchRenamingCommitTreeFacade commitTree, CommitTreeRevision revision)
			throws CommitResolutionException {
		ICommitTreeNode node = commitTree.getNodeByRevision(revision);
		if (node == null) {
			throw new CommitResolutionException("The commit tree has no node of " + revision + ".");
		}
		return node;
	}
}
