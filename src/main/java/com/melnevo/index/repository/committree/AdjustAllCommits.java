package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.index.repository.TimestampAdjustmentIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Adjusts the timestamps of code commits, whose timestamps need not be unique nor increase along a branch: a node
 * gets its original timestamp, raised above the adjusted timestamps of its parents and then to the next one its
 * branch does not use yet. A revision keeps the adjusted timestamp it once got.
 */
public class AdjustAllCommits implements ICommitTreeNodeAdjuster {

	/** The adjusted timestamps given so far. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Constructor. */
	public AdjustAllCommits(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(Collection<CommitTreeNode> nodes) throws StorageException {
		// Only the given nodes are looked up as parents, so a parent outside the collection never
		// raises a node's timestamp. If two nodes share a revision, the later one is kept.
		Map<CommitTreeRevision, CommitTreeNode> nodesByRevision = new HashMap<>();
		for (CommitTreeNode node : nodes) {
			nodesByRevision.put(node.getRevision(), node);
		}
		for (CommitTreeNode node : nodes) {
			// A node that already has an adjusted timestamp keeps it and is not recorded again.
			if (node.getAdjustedTimestamp().isPresent()) {
				continue;
			}
			// A revision adjusted in an earlier run gets the same timestamp again, so everything
			// stored under it stays at the same commit.
			Long known = timestampAdjustmentIndex.getAdjustedTimestamp(node.getRevision());
			if (known != null) {
				node.setAdjustedTimestamp(known);
				continue;
			}
			// For example, original 100 and parents adjusted to 120 and 90 give 121. With no
			// adjusted parent the original timestamp stands.
			long adjusted = Math.max(node.getOriginalTimestamp(), minimumTimestamp(node, nodesByRevision));
			// Probes upwards one millisecond at a time: if 121 and 122 are used on the branch, the
			// node gets 123.
			while (timestampAdjustmentIndex.isUsed(node.getBranchName(), adjusted)) {
				adjusted++;
			}
			// The index is written before the next node is adjusted, so it holds every timestamp
			// given in this call.
			timestampAdjustmentIndex.setAdjustedTimestamp(node.getRevision(), adjusted);
			node.setAdjustedTimestamp(adjusted);
		}
	}

	/** Returns the lowest adjusted timestamp the node may get: one above those of its parents. */
	private static long minimumTimestamp(CommitTreeNode node, Map<CommitTreeRevision, CommitTreeNode> nodesByRevision) {
		// Stays at the minimum when no parent is among the nodes with an adjusted timestamp, so
		// the original timestamp wins the caller's max.
		long minimum = Long.MIN_VALUE;
		for (CommitTreeRevision parent : node.getParentRevisions()) {
			CommitTreeNode parentNode = nodesByRevision.get(parent);
			// Nodes come parents first, so parents in the collection are already adjusted; other
			// parents are ignored.
			if (parentNode != null && parentNode.getAdjustedTimestamp().isPresent()) {
				minimum = Math.max(minimum, parentNode.getAdjustedTimestamp().getAsLong() + 1);
			}
		}
		return minimum;
	}
}
