package com.melnevo.index.repository;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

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
		// Both value indexes use the same store, so revision keys and state keys share one key
		// space. That is why revision reads skip keys that start with the state prefix.
		stateDelegate = ValueIndex.forSerializable(store);
	}

	/** Returns all known commits with their revision and repository. */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllKnownRepositoryRevisions() throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		for (String revision : delegate.getAllKeys()) {
			// Skips the active and processed state entries stored alongside the revisions.
			if (!revision.startsWith(STATE_KEY_PREFIX)) {
				getKnownRepositoryCommits(revision).forEach((commit, repository) -> result.add(commit,
						new RevisionAndRepository(revision, repository)));
			}
		}
		return result;
	}

	/** Returns whether no commit of any revision is known yet, i.e. no change retriever has recorded one. */
	public boolean hasNoKnownRevisions() throws StorageException {
		// True also for an empty store, since allMatch holds on no keys.
		return delegate.getAllKeys().stream().allMatch(key -> key.startsWith(STATE_KEY_PREFIX));
	}

	/** Adds the commits of the revisions, keeping the commits already known. */
	public void setKnownRepositoryCommits(PairList<RevisionAndRepository, CommitDescriptor> commits)
			throws StorageException {
		for (int i = 0; i < commits.size(); i++) {
			RevisionAndRepository revision = commits.getFirst(i);
			PairList<CommitDescriptor, String> known = getKnownRepositoryCommits(revision.revision());
			// Duplicates are judged by commit alone: a commit already known under another
			// repository is not added again.
			if (!known.getFirstList().contains(commits.getSecond(i))) {
				known.add(commits.getSecond(i), revision.repositoryIdentifier());
				// Written once per new commit, so several new commits of one revision mean several
				// writes.
				delegate.setValue(revision.revision(), known);
			}
		}
	}

	/** Replaces the revisions that the commit tree of the repository holds. */
	public void setActiveRevisions(String repositoryIdentifier, HashSet<String> revisions) throws StorageException {
		// Replaces the whole set for the repository; a fresh HashSet is stored.
		stateDelegate.setValue(STATE_KEY_PREFIX + "active#" + repositoryIdentifier, new HashSet<>(revisions));
	}

	/** Returns the revisions that the commit tree of the repository holds. */
	public Set<Serializable> getActiveRevisions(String repositoryIdentifier) throws StorageException {
		// A repository without stored revisions gives an immutable empty set.
		return Objects.requireNonNullElse(stateDelegate.getValue(STATE_KEY_PREFIX + "active#" + repositoryIdentifier),
				Set.of());
	}

	/** Records that the commits of the revisions are analysed. */
	public void setProcessedCommits(PairList<RevisionAndRepository, CommitDescriptor> commits)
			throws StorageException {
		// Reads, extends and writes back the whole processed set, so each call costs as much as
		// the set is large.
		HashSet<Serializable> processed = Objects.requireNonNullElseGet(
				stateDelegate.getValue(STATE_KEY_PREFIX + "processed"), HashSet::new);
		processed.addAll(commits.getSecondList());
		stateDelegate.setValue(STATE_KEY_PREFIX + "processed", processed);
	}

	/** Records that the commit of the revision is analysed. */
	public void setProcessedCommit(RevisionAndRepository revision, CommitDescriptor commit) throws StorageException {
		PairList<RevisionAndRepository, CommitDescriptor> commits = new PairList<>();
		commits.add(revision, commit);
		setProcessedCommits(commits);
	}

	/** Returns whether the commit is analysed. */
	public boolean isProcessed(CommitDescriptor commit) throws StorageException {
		HashSet<Serializable> processed = stateDelegate.getValue(STATE_KEY_PREFIX + "processed");
		// Membership is decided by equals on the stored commits.
		return processed != null && processed.contains(commit);
	}

	/** Returns the first known commit of the revision that is analysed, if any. */
	public Optional<CommitDescriptor> getFirstProcessedCommit(String revision) throws StorageException {
		// Checks commits in the order they were added to the revision, so "first" means earliest
		// added.
		for (CommitDescriptor commit : getKnownRepositoryCommits(revision).getFirstList()) {
			if (isProcessed(commit)) {
				return Optional.of(commit);
			}
		}
		return Optional.empty();
	}

	/**
	 * A revision of a repository.
	 *
	 * @param revision the revision, e.g. a Git commit hash
	 * @param repositoryIdentifier the identifier of the repository (its connector)
	 */
	public record RevisionAndRepository(String revision, String repositoryIdentifier) implements Serializable {
	}

	/** Starts the keys of the revisions that are active or processed; revisions never start with it. */
	private static final String STATE_KEY_PREFIX = "#";

	/** The revisions of a repository that its commit tree holds, and the processed commits, by state key. */
	private final ValueIndex<HashSet<Serializable>> stateDelegate;

	/** Returns the commits of the revision with the identifiers of their repositories (empty if unknown). */
	public PairList<CommitDescriptor, String> getKnownRepositoryCommits(String revision) throws StorageException {
		PairList<CommitDescriptor, String> commits = delegate.getValue(revision);
		// An unknown revision gives a new empty list that is not stored until a caller writes it.
		if (commits == null) {
			return new PairList<>();
		}
		return commits;
	}
}
