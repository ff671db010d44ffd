package com.melnevo.core.committree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.mem.InMemoryStore;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

/** Tests the rules by which a commit tree adjusts timestamps and schedules and skips its nodes. */
class CommitTreeTest {

	/**
	 * Commits with the same timestamp get distinct, increasing adjusted timestamps; a node is scheduled only once its
	 * parent is done; on the feature branch the history shared with the default branch is skipped, and its first own
	 * commit waits for the default branch's node of its parent, which then stands in as its parent.
	 */
	@Test
	void schedulesBranchesInOrderAndSkipsSharedHistory() throws Exception {
		BranchRenamingCommitTreeFacade tree = new BranchRenamingCommitTreeFacade(new StringTransformation(),
				new CommitTreeIndex(new InMemoryStore()));
		add(tree, "a", "main", null);
		add(tree, "b", "main", "a");
		// Revision "a" is added on both branches and gets a separate node on each.
		add(tree, "a", "feature", null);
		add(tree, "f", "feature", "a");
		// Every node was added with raw timestamp 1000.
		new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore())).adjustTimestamps(tree.getAllRawNodes());
		// Nodes come in insertion order. Each branch's equal timestamps become 1000 and 1001.
		assertEquals(List.of(1000L, 1001L, 1000L, 1001L),
				tree.getAllNodes().stream().map(node -> node.getAdjustedTimestamp().getAsLong()).toList());

		MetaIndex metaIndex = new MetaIndex(new InMemoryStore());
		// The skip oracle reads the default branch from this connector option.
		metaIndex.setValue(new ProjectConfiguration(List.of(), Map.of(),
				List.of(new ConnectorConfiguration("Git", Map.of("Default branch name", "main"))), null,
				null, null, null), ProjectConfiguration.class);
		CommitTree.ISkipOracle oracle = ChangeRetrieverUtils.buildSkipOracle(metaIndex, () -> "b");

		// Only main's root is ready. Feature's "a" is history shared with main, so it is skipped
		// and never scheduled.
		assertEquals(List.of(commit("main", 1000)), scheduled(tree, oracle));
		assertEquals(ECommitTreeNodeState.SKIPPED, node(tree, "a", "feature").getState());
		// Nothing is handed out again while main's "a" is still unprocessed.
		assertTrue(scheduled(tree, oracle).isEmpty());

		((CommitTreeNode) node(tree, "a", "main")).setProcessed();
		// Processing main's "a" releases both its child and feature's first own commit.
		List<ParentedCommitDescriptor> next = scheduled(tree, oracle);
		assertEquals(List.of(commit("main", 1001), commit("feature", 1001)), next);
		// Main's node at 1000 stands in for the skipped feature node as the parent.
		assertEquals(List.of(new CommitDescriptor("main", 1000)), next.get(1).getParentCommits());
	}

	private static void add(BranchRenamingCommitTreeFacade tree, String revision, String branch, String parent) {
		tree.addNode(new CommitTreeRevision(revision, branch), 1000,
				parent == null ? List.of() : List.of(new CommitTreeRevision(parent, branch)));
	}

	private static ICommitTreeNode node(BranchRenamingCommitTreeFacade tree, String revision, String branch) {
		return tree.getNodeByRevision(new CommitTreeRevision(revision, branch));
	}

	private static List<ParentedCommitDescriptor> scheduled(BranchRenamingCommitTreeFacade tree,
			CommitTree.ISkipOracle oracle) {
		return tree.extractAndUpdateSchedulableCommits(oracle).getScheduledCommits();
	}

	private static CommitDescriptor commit(String branch, long timestamp) {
		return new CommitDescriptor(branch, timestamp);
	}
}
