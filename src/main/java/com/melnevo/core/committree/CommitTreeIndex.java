package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Keeps the {@link CommitTree} of one repository connector. Each connector has its own store, named by
 * {@link #createIndexName(String)}.
 */
@Index(name = CommitTreeIndex.NAME)
public class CommitTreeIndex implements IProjectIndex {

	/** The name of the index and the prefix of the names of its stores. */
	public static final String NAME = "commit-tree";

	/** The key of the nodes. */
	private static final String NODES_KEY = "nodes";

	/** The key of the names the repository gives the branches. */
	private static final String RAW_BRANCH_NAMES_KEY = "raw-branch-names";

	/** The nodes of the tree. */
	private final ValueIndex<Serializable> delegate;

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		// Values are stored by Java serialization. Stored trees can only be read back while
		// CommitTreeNode and CommitTreeRevision keep compatible serialized forms.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the name of the store of the commit tree of the connector. */
	public static String createIndexName(String connectorIdentifier) {
		// For example, the connector "abc" gives the store name "commit-tree-abc".
		return NAME + "-" + connectorIdentifier;
	}

	/** Returns the name of the store of the commit tree of the repository with the identifier (its connector's). */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// A repository's store is named by its identifier, exactly as a connector's would be.
		return createIndexName(repositoryIdentifier);
	}

	/** Returns the commit trees of the project's connectors by the names of their stores. */
	public static Map<String, CommitTree> listCommitTrees(ProjectStorageSystem storageSystem)
			throws StorageException {
		Map<String, CommitTree> trees = new LinkedHashMap<>();
		for (String storeName : storageSystem.getStoreNames()) {
			// The prefix picks the stores named by createIndexName. The map key is the full store
			// name, not the connector identifier.
			if (storeName.startsWith(NAME + "-")) {
				trees.put(storeName, storageSystem.openProjectIndex(CommitTreeIndex.class, storeName, null).loadTree());
			}
		}
		return trees;
	}

	/** Loads the tree; it is empty if none is stored. */
	@SuppressWarnings("unchecked")
	public CommitTree loadTree() throws StorageException {
		// The casts rely on storeTree having written a list of nodes and a map of names under
		// these keys.
		List<CommitTreeNode> nodes = (List<CommitTreeNode>) delegate.getValue(NODES_KEY);
		Map<String, String> rawBranchNames = (Map<String, String>) delegate.getValue(RAW_BRANCH_NAMES_KEY);
		// A value that was never stored reads as empty, so a new connector starts with no nodes
		// and no renamed branches.
		return new CommitTree(this, nodes == null ? List.of() : nodes,
				rawBranchNames == null ? Map.of() : rawBranchNames);
	}

	/** Stores the nodes of the tree and the names the repository gives its branches. */
	/* package */ void storeTree(ArrayList<CommitTreeNode> nodes, HashMap<String, String> rawBranchNames)
			throws StorageException {
		delegate.setValue(NODES_KEY, nodes);
		// The store gets its own copy, separate from the map the tree goes on changing.
		delegate.setValue(RAW_BRANCH_NAMES_KEY, new HashMap<>(rawBranchNames));
	}
}
