package com.melnevo.index.repository;

import java.util.Map;
import java.util.TreeMap;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** Keeps for each branch the timestamp of its first commit that changed code. */
@Index(name = FirstCodeCommitIndex.NAME)
public class FirstCodeCommitIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "first-code-commits";

	/** The timestamps by branch. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public FirstCodeCommitIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Records the code commit; returns whether it is the first code commit of its branch, i.e. whether the branch had
	 * none or only later ones.
	 */
	public boolean insertCodeCommit(CommitDescriptor commit) throws StorageException {
		Long first = delegate.getValue(commit.getBranchName());
		// A commit at the same time as the stored one is not the first. A stored 100 with a commit
		// at 90 stores 90 and returns true; a commit at 100 or later returns false.
		if (first != null && first <= commit.getTimestamp()) {
			return false;
		}
		// Overwrites the branch's entry, so a commit older than the stored one becomes the new
		// first.
		delegate.setValue(commit.getBranchName(), commit.getTimestamp());
		return true;
	}

	/** Returns the timestamp of the first code commit by branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		// The TreeMap orders the result by branch name; each branch's value is read on its own.
		Map<String, Long> result = new TreeMap<>();
		for (String branch : delegate.getAllKeys()) {
			result.put(branch, delegate.getValue(branch));
		}
		return result;
	}
}
