package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.api.progress.AnalysisState;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The published analysis state of each branch of a project. */
@Index(name = BranchAnalysisStateIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = AnalysisState.class)
public class BranchAnalysisStateIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "branch-analysis-state";

	/** The states by branch name. */
	private final ValueIndex<AnalysisState> delegate;

	/** Constructor. */
	public BranchAnalysisStateIndex(IStore store) {
		// Entries are Java-serialized, so AnalysisState must stay compatible with stored values.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the state of the branch, or {@code null} if none was published. */
	public AnalysisState getAnalysisState(String branchName) throws StorageException {
		// Null for a branch that never had a state set. Callers must handle it rather than assume
		// a default.
		return delegate.getValue(branchName);
	}

	/** Stores the state of the branch. */
	public void setAnalysisState(String branchName, AnalysisState state) throws StorageException {
		// The branch name alone is the key, so this overwrites the branch's previous state.
		delegate.setValue(branchName, state);
	}

	/** Returns the names of the branches with a published state. */
	public List<String> getBranchNames() throws StorageException {
		// Lists only branches that have a state set.
		return delegate.getAllKeys();
	}
}
