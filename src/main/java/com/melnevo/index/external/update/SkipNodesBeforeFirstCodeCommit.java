package com.melnevo.index.external.update;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Adjusts the timestamps of upload nodes as {@link AdjustAllCommits} does, but skips the new nodes that are older
 * than the first code commit of their branch, since no code of the branch exists to relate them to: they are marked
 * empty (done without analysis), so that the later uploads of their branch are scheduled after them. Branches without
 * known first code commit skip nothing. A node analysed before its branch's first code commit became known, and older
 * than it, requests a rollback of its branch to just before it, so that it is skipped.
 */
public class SkipNodesBeforeFirstCodeCommit implements ICommitTreeNodeAdjuster {

	/** Adjusts the nodes that are not skipped. */
	private final AdjustAllCommits delegate;

	/** The timestamp of the first code commit by branch. */
	private final Map<String, Long> branchToFirstCodeCommit;

	/** Receives each skipped node. */
	private final Consumer<CommitTreeNode> skippedNodeReporter;

	/** Constructor. */
	public SkipNodesBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skippedNodeReporter) {
		this.delegate = new AdjustAllCommits(timestampAdjustmentIndex);
		this.branchToFirstCodeCommit = branchToFirstCodeCommit;
		this.skippedNodeReporter = skippedNodeReporter;
	}

	@Override
	public void adjustTimestamps(Collection<CommitTreeNode> nodes)
			throws StorageException, RepositoryNeedsRollbackException {
		List<CommitTreeNode> adjusted = new ArrayList<>();
		Map<String, Long> rollbacks = new HashMap<>();
		for (CommitTreeNode node : nodes) {
			Long firstCodeCommit = branchToFirstCodeCommit.get(node.getBranchName());
			// Nodes at or after the first code commit, and nodes that are already empty, pass
			// through unchanged.
			if (firstCodeCommit == null || node.getOriginalTimestamp() >= firstCodeCommit
					|| node.getState() == ECommitTreeNodeState.EMPTY) {
				adjusted.add(node);
			} else if (node.getState() == ECommitTreeNodeState.NEW) {
				node.setEmpty();
				skippedNodeReporter.accept(node);
				// Skipped nodes still get their timestamps adjusted, so later uploads of the
				// branch are scheduled after them.
				adjusted.add(node);
			} else {
				// The rollback target is one before the node's original timestamp. Merging with
				// min keeps the earliest target per branch, so nodes at 100 and 80 give 79, and
				// both are undone.
				rollbacks.merge(node.getBranchName(), node.getOriginalTimestamp() - 1, Long::min);
			}
		}
		// Thrown before the delegate runs, but the NEW nodes of this call have already been set
		// empty and reported.
		if (!rollbacks.isEmpty()) {
			throw new RepositoryNeedsRollbackException("Uploads analysed before the first code commit of their branch",
					rollbacks);
		}
		delegate.adjustTimestamps(adjusted);
	}
}
