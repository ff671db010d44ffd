package com.melnevo.index.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * What the repository connectors of a project last found in its repositories (key {@value #STATUS_KEY}). Opened
 * without history.
 */
@Index(name = ProjectRepositoryChangeIndex.NAME)
public class ProjectRepositoryChangeIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "project-repository-changes";

	/** The key of the {@link ProjectRepositoryStatus}. */
	public static final String STATUS_KEY = "status";

	/** The status by key. */
	private final ValueIndex<ProjectRepositoryStatus> delegate;

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the status; before the first repository update it knows no branches. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		ProjectRepositoryStatus status = delegate.getValue(STATUS_KEY);
		if (status == null) {
			// This default is not stored; the status is first written when addBranch adds a
			// branch.
			return new ProjectRepositoryStatus(List.of(), List.of());
		}
		return status;
	}

	/** Adds the branch to those that exist in the repositories, unless it is known. */
	public void addBranch(String branchName) throws StorageException {
		ProjectRepositoryStatus status = getRepositoryStatus();
		// A branch already listed leaves the stored status untouched, so adding twice writes once.
		if (!status.branchNames().contains(branchName)) {
			// Copied because the status lists may be the immutable List.of() from the default.
			List<String> branchNames = new ArrayList<>(status.branchNames());
			branchNames.add(branchName);
			// Deleted branch names are carried over unchanged, even if the added name is among
			// them.
			delegate.setValue(STATUS_KEY, new ProjectRepositoryStatus(branchNames, status.deletedBranchNames()));
		}
	}

	/**
	 * The branches of a project's repositories.
	 *
	 * @param branchNames        the branches that exist in the repositories
	 * @param deletedBranchNames the branches that were analysed but have since been deleted
	 */
	public record ProjectRepositoryStatus(List<String> branchNames, List<String> deletedBranchNames)
			implements Serializable {

		/** Returns the branches that exist in the repositories. */
		public List<String> getBranchNames() {
			return branchNames;
		}
	}
}
