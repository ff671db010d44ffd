package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The repository log of a project: one {@link RepositoryLogEntry} per analysed commit. */
@Index(name = RepositoryLogIndex.NAME, valueClasses = RepositoryLogEntry.class)
public class RepositoryLogIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "repository-log";

	/** The entries by commit (service call format). */
	private final ValueIndex<RepositoryLogEntry> delegate;

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the entry of its commit. */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		// One entry per commit: storing another entry for the same commit replaces it.
		delegate.setValue(entry.commit().toServiceCallFormat(), entry);
	}

	/** Returns the entry of the commit, or {@code null}. */
	public RepositoryLogEntry getEntry(CommitDescriptor commit) throws StorageException {
		return delegate.getValue(commit.toServiceCallFormat());
	}

	/** Returns the entry of each of the commits, {@code null} for a commit without. */
	public List<RepositoryLogEntryAggregate> getEntries(List<CommitDescriptor> commits) throws StorageException {
		// The result matches the input in size and order, with null for commits without an entry,
		// so callers can pair them by position.
		List<RepositoryLogEntryAggregate> entries = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			RepositoryLogEntry entry = getEntry(commit);
			entries.add(entry == null ? null : new RepositoryLogEntryAggregate(entry));
		}
		return entries;
	}
}
