package com.melnevo.index.repository;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The files of the commits of the repository log ({@link RepositoryLogFileEntry}), by commit and path. */
@Index(name = RepositoryLogFileIndex.NAME, valueClasses = RepositoryLogFileEntry.class)
public class RepositoryLogFileIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "repository-log-files";

	/** The entries by commit (service call format) and path. */
	private final ValueIndex<RepositoryLogFileEntry> delegate;

	/** Constructor. */
	public RepositoryLogFileIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the entries, each under its commit and path. */
	public void insertEntries(List<RepositoryLogFileEntry> entries) throws StorageException {
		for (RepositoryLogFileEntry entry : entries) {
			// The key is the commit's service call format, "/" and the path, so a second entry for
			// the same commit and path replaces the first.
			delegate.setValue(entry.commit().toServiceCallFormat() + "/" + entry.uniformPath(), entry);
		}
	}
}
