package com.melnevo.core.committree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * The revisions of one repository connector that the analysis knows, as nodes with their parents, and how far their
 * analysis got. A change retriever adds new revisions; a node is scheduled for analysis once all its parents are done,
 * so that every branch is analysed in the order of its commits.
 */
public class CommitTree implements IChangeRetrieverCommitTree {

	/** The index the tree is stored in. */
	private final CommitTreeIndex index;

	/** The nodes in the order they were added. */
	private final LinkedHashMap<CommitTreeRevision, CommitTreeNode> nodes;

	/** The names the repository gives the branches of the tree, by the names the tree gives them. */
	private final HashMap<String, String> rawBranchNames;

	/** Constructor. */
	/* package */ CommitTree(CommitTreeIndex index, List<CommitTreeNode> nodes, Map<String, String> rawBranchNames) {
		this.index = index;
		// The tree keeps its own copy, so setRawBranchName never changes the map it was built
		// from, such as the one loaded from the index.
		this.rawBranchNames = new HashMap<>(rawBranchNames);
		this.nodes = new LinkedHashMap<>();
		for (CommitTreeNode node : nodes) {
			// Nodes are keyed by revision and branch. If a later node has the same key, it
			// replaces the earlier value but keeps the earlier place in the order.
			this.nodes.put(node.getRevision(), node);
		}
	}

	@Override
	public Collection<CommitTreeNode> getAllRawNodes() {
		// This is the tree's live view, not a copy. Callers change these node objects in place,
		// and a removal through the view removes the node from the tree.
		return nodes.values();
	}

	@Override
	public Collection<ICommitTreeNode> getAllNodes() {
		// This is a snapshot. Nodes added later do not show up in it, and it can be iterated while
		// the tree grows.
		return new ArrayList<>(nodes.values());
	}

	@Override
	public CommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		return nodes.get(revision);
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		String latest = null;
		// The last match in insertion order wins, so "latest" means added last, not the newest
		// timestamp.
		for (CommitTreeRevision revision : nodes.keySet()) {
			if (revision.getBranchName().equals(branchName)) {
				latest = revision.getRevision();
			}
		}
		return Optional.ofNullable(latest);
	}

	@Override
	public CommitTreeNode addNode(CommitTreeRevision revision, long originalTimestamp,
			List<CommitTreeRevision> parents) {
		CCSMAssert.isFalse(nodes.containsKey(revision), () -> "The commit tree already has the node " + revision);
		// Every parent must be present first. Together with the previous check, this keeps
		// insertion order listing each parent before its children.
		for (CommitTreeRevision parent : parents) {
			CCSMAssert.isTrue(nodes.containsKey(parent), () -> "The commit tree has no parent " + parent);
		}
		CommitTreeNode node = new CommitTreeNode(revision, originalTimestamp, parents);
		nodes.put(revision, node);
		return node;
	}

	/** Returns the scheduled node of the commit (branch and adjusted timestamp), or {@code null} if none has it. */
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit) {
		CommitTreeNode node = getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp());
		if (node == null || node.getState() != ECommitTreeNodeState.SCHEDULED) {
			return null;
		}
		return node;
	}

	/** Returns the node of the branch with the adjusted timestamp, or {@code null} if none has it. */
	public CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long adjustedTimestamp) {
		// This is a linear scan that returns the first match in insertion order. Nodes without an
		// adjusted timestamp never match.
		for (CommitTreeNode node : nodes.values()) {
			if (node.getBranchName().equals(branchName) && node.getAdjustedTimestamp().isPresent()
					&& node.getAdjustedTimestamp().getAsLong() == adjustedTimestamp) {
				return node;
			}
		}
		return null;
	}

	/** Schedules the new nodes whose parents are done and which have an adjusted timestamp; skips none. */
	@Override
	public CommitSchedulingResult extractAndUpdateSchedulableCommits() {
		// This oracle never skips, so every eligible node gets scheduled.
		return extractAndUpdateSchedulableCommits((node, tree) -> false);
	}

	/** Schedules as {@link #extractAndUpdateSchedulableCommits(ISkipOracle)} does, skipping the nodes the test accepts. */
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<ICommitTreeNode> skipped) {
		return extractAndUpdateSchedulableCommits((node, tree) -> skipped.test(node));
	}

	/**
	 * Schedules the new nodes whose parents are done and which have an adjusted timestamp, and returns their commits.
	 * A node that the oracle skips is marked as skipped instead; it counts as done for its children once the node of
	 * the same revision that is analysed on another branch is, which then stands in as their parent.
	 */
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(ISkipOracle skipOracle) {
		List<ParentedCommitDescriptor> scheduled = new ArrayList<>();
		boolean changed = true;
		// Scheduling never makes a node done, so only a skip can free further nodes, and only a
		// skip triggers another pass. The loop ends because each repeated pass follows at least
		// one new node turned skipped, and there are finitely many nodes.
		while (changed) {
			changed = false;
			for (CommitTreeNode node : nodes.values()) {
				if (node.getState() != ECommitTreeNodeState.NEW || node.getAdjustedTimestamp().isEmpty()
						|| !node.getParentRevisions().stream().allMatch(this::isParentDone)) {
					continue;
				}
				// The oracle sees the states already set earlier in this call.
				if (skipOracle.isSkipped(node, this)) {
					node.setSkipped();
					changed = true;
				} else {
					node.setScheduled();
					scheduled.add(new ParentedCommitDescriptor(node.getBranchName(),
							node.getAdjustedTimestamp().getAsLong(), node.getParentRevisions().stream()
									.map(parent -> getAnalysedNode(parent).getCommitDescriptorWithAdjustedTimestamp())
									.toList()));
				}
			}
		}
		return new CommitSchedulingResult(scheduled);
	}

	private boolean isParentDone(CommitTreeRevision parent) {
		CommitTreeNode analysedNode = getAnalysedNode(parent);
		// The result is null when a skipped revision has no unskipped node on another branch yet.
		// Until then, the child waits.
		return analysedNode != null && analysedNode.getState().isDone();
	}

	/**
	 * Returns the node of the revision, or for a skipped one the node of the same revision that is analysed on another
	 * branch ({@code null} if there is none yet).
	 */
	private CommitTreeNode getAnalysedNode(CommitTreeRevision revision) {
		CommitTreeNode node = nodes.get(revision);
		if (node.getState() != ECommitTreeNodeState.SKIPPED) {
			return node;
		}
		// This takes the first such node in insertion order. If it is still new or scheduled, the
		// parent does not count as done.
		return nodes.values().stream().filter(other -> other.getRevision().getRevision().equals(revision.getRevision())
				&& other.getState() != ECommitTreeNodeState.SKIPPED).findFirst().orElse(null);
	}

	/** Removes the nodes of the branch that are not adjusted or were adjusted to after the timestamp. */
	public void removeNodesAfter(String branchName, long keptTimestamp) {
		// Unadjusted nodes compare as Long.MAX_VALUE, so they are always removed. Removal through
		// the values view removes the map entries.
		nodes.values().removeIf(node -> node.getBranchName().equals(branchName)
				&& node.getAdjustedTimestamp().orElse(Long.MAX_VALUE) > keptTimestamp);
	}

	/**
	 * Returns the nodes of the branch that were adjusted to after the timestamp to the state of new nodes, so that
	 * they are scheduled again.
	 */
	public void resetNodesAfter(String branchName, long keptTimestamp) {
		for (CommitTreeNode node : nodes.values()) {
			// Unadjusted nodes compare as Long.MIN_VALUE, so they are never reset. For example,
			// with keptTimestamp 100, a node at 100 stays and a node at 101 becomes new.
			if (node.getBranchName().equals(branchName) && node.getAdjustedTimestamp().orElse(Long.MIN_VALUE) > keptTimestamp) {
				node.reset();
			}
		}
	}

	/** Returns whether analysis is done with every node. */
	public boolean isExhausted() {
		// An empty tree counts as exhausted. Any new or scheduled node keeps the tree from being
		// exhausted.
		return nodes.values().stream().allMatch(node -> node.getState().isDone());
	}

	/** Returns the name the repository gives the branch of the tree; the branch's own name if it was not renamed. */
	public String getRawBranchName(String branchName) {
		// A branch without a recorded raw name maps to itself.
		return rawBranchNames.getOrDefault(branchName, branchName);
	}

	/** Records the name the repository gives the branch of the tree. */
	public void setRawBranchName(String branchName, String rawBranchName) {
		rawBranchNames.put(branchName, rawBranchName);
	}

	@Override
	public void persist() throws StorageException {
		// The node list is copied, but it holds the same node objects the tree keeps changing.
		index.storeTree(new ArrayList<>(nodes.values()), rawBranchNames);
	}

	/** Decides which schedulable nodes are not analysed on their branch. */
	@FunctionalInterface
	public interface ISkipOracle {

		/** Returns whether the node of the tree is skipped. */
		boolean isSkipped(ICommitTreeNode node, CommitTree tree);
	}
}
