package com.melnevo.service.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;

/** Lists the branches of a project. */
public final class ProjectBranchesService {

	private ProjectBranchesService() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the branches the repositories of the project have, with the deleted ones if requested, in that order
	 * and without tags.
	 */
	public static BranchesInfo getBranchesInfo(ServicePermissions permissions, boolean includeDeletedBranches,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex, String username) throws StorageException {
		ProjectRepositoryStatus status = projectRepositoryChangeIndex.getRepositoryStatus();
		// The copy lets deleted branches be appended without changing the list held by the status.
		List<String> branches = new ArrayList<>(status.getBranchNames());
		if (includeDeletedBranches) {
			// Deleted branches follow the live ones. A name in both lists becomes a single key,
			// because map keys are unique.
			branches.addAll(status.deletedBranchNames());
		}
		BranchesInfo branchesInfo = new BranchesInfo();
		for (String branch : branches) {
			// The empty set registers the branch as a key, so branches without tags still appear.
			branchesInfo.getBranchTags().addAll(branch, Set.of());
		}
		return branchesInfo;
	}

	/** Adds to every branch the tags the supplier gives for it. */
	public static void populateBranchTags(BranchesInfo branchesInfo, Function<String, Set<String>> tagSupplier) {
		for (String branch : branchesInfo.getBranchTags().getKeys()) {
			// Tags are added to those already there; they are not replaced.
			branchesInfo.getBranchTags().addAll(branch, tagSupplier.apply(branch));
		}
	}
}
