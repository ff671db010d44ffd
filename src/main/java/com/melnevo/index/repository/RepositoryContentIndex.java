package com.melnevo.index.repository;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The text of the analysed files of a project by path. It is historised: opened at a commit, it holds the files as
 * they are at that commit.
 */
@Index(name = RepositoryContentIndex.NAME)
public class RepositoryContentIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "repository-content";

	/** The texts by path. */
	private final ValueIndex<String> delegate;

	/** Constructor. */
	public RepositoryContentIndex(IStore store) {
		// Opened at a commit, writes and reads apply to the files as they are at that commit.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the text of the file. */
	public void setContent(String path, String content) throws StorageException {
		// Replaces any text stored for the path before.
		delegate.setValue(path, content);
	}

	/** Removes the file. */
	public void removeContent(String path) throws StorageException {
		delegate.removeValue(path);
	}

	/** Returns the text of the file, or {@code null} if there is none. */
	public String getContent(String path) throws StorageException {
		return delegate.getValue(path);
	}

	/** Returns the paths of all files, in order. */
	public List<String> getAllPaths() throws StorageException {
		// The order is that of the keys of the underlying value index.
		return delegate.getAllKeys();
	}
}
