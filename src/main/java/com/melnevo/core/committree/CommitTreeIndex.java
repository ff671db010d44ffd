package com.melnevo.core.committree;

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
 * The commit tree of a repository connector: its nodes, read when the index is opened. Each connector keeps its tree
 * in a store of its own whose name starts with {@value #NAME}.
 */
@Index(name = CommitTreeIndex.NAME)
public class CommitTreeIndex implements IProjectIndex {

	/** Name of this index and prefix of the names of the connectors' stores. */
	public static final String NAME = "commit-tree";

	/** The nodes. */
	private final List<ICommitTreeNode> nodes;

	/** Constructor; reads the nodes. */
	public CommitTreeIndex(IStore store) throws StorageException {
		nodes = ValueIndex.<ICommitTreeNode> forSerializable(store).getEntriesStartingWith("").extractSecondList();
	}

	/** Returns the commit trees of the project by the names of their stores. */
	public static Map<String, CommitTreeIndex> listCommitTrees(ProjectStorageSystem storageSystem)
			throws StorageException {
		Map<String, CommitTreeIndex> trees = new LinkedHashMap<>();
		for (String storeName : storageSystem.getSchema().getStoreNames()) {
			if (storeName.startsWith(NAME)) {
				trees.put(storeName, storageSystem.openProjectIndex(CommitTreeIndex.class, storeName, null));
			}
		}
		return trees;
	}

	/** Returns all nodes of the tree. */
	public List<ICommitTreeNode> getAllNodes() {
		return nodes;
	}
}
