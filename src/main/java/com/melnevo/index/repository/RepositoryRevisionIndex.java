package com.melnevo.index.repository;

import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * The commits of a project per VCS revision (e.g. a Git SHA): a revision imported into several branches or from
 * several repositories has several commits, each with the identifier of the repository it came from. Opened
 * without history.
 */
@Index(name = RepositoryRevisionIndex.NAME)
public class RepositoryRevisionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "repository-revisions";

	/** The commits with their repository by revision. */
	private final ValueIndex<PairList<CommitDescriptor, String>> delegate;

	/** Constructor. */
	public RepositoryRevisionIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the commits of the revision with the identifiers of their repositories (empty if unknown). */
	public PairList<CommitDescriptor, String> getKnownRepositoryCommits(String revision) throws StorageException {
		PairList<CommitDescriptor, String> commits = delegate.getValue(revision);
		if (commits == null) {
			return new PairList<>();
		}
		return commits;
	}
}
