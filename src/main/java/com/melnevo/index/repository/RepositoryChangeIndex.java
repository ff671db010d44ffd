package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Keeps the files that each analysed commit of one repository connector changed. Each connector has its own store,
 * named by {@link #createIndexName(String)}.
 */
@Index(name = RepositoryChangeIndex.NAME, valueClasses = RepositoryChangeEntry.class)
public class RepositoryChangeIndex implements IProjectIndex {

	/** The name of the index and the prefix of the names of its stores. */
	public static final String NAME = "repository-changes";

	/** The changes by commit (service call format). */
	private final ValueIndex<ArrayList<RepositoryChangeEntry>> delegate;

	/** Constructor. */
	public RepositoryChangeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the name of the store of the connector. */
	public static String createIndexName(String connectorIdentifier) {
		// A connector "git1" gives the store name "repository-changes-git1".
		return NAME + "-" + connectorIdentifier;
	}

	/** Adds the changes to those of their commits; the stored changes of each commit are read and written once. */
	public void addChangedFiles(List<RepositoryChangeEntry> changes) throws StorageException {
		// The LinkedHashMap keeps commits in first-seen order and each commit's changes in input
		// order.
		Map<String, List<RepositoryChangeEntry>> changesByCommit = new LinkedHashMap<>();
		for (RepositoryChangeEntry change : changes) {
			changesByCommit.computeIfAbsent(change.commit().toServiceCallFormat(), key -> new ArrayList<>())
					.add(change);
		}
		for (Map.Entry<String, List<RepositoryChangeEntry>> commitChanges : changesByCommit.entrySet()) {
			// An unknown commit starts from an empty list; known ones get the new changes
			// appended, so adding the same change twice stores it twice.
			ArrayList<RepositoryChangeEntry> entries = Objects
					.requireNonNullElseGet(delegate.getValue(commitChanges.getKey()), ArrayList::new);
			entries.addAll(commitChanges.getValue());
			delegate.setValue(commitChanges.getKey(), entries);
		}
	}

	/** Returns the changes of the commit, in the order they were added. */
	public List<RepositoryChangeEntry> getChangedFiles(CommitDescriptor commit) throws StorageException {
		// Unknown commits give an immutable empty list.
		return Objects.requireNonNullElse(delegate.getValue(commit.toServiceCallFormat()), List.of());
	}
}
