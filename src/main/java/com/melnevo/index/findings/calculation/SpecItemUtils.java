package com.melnevo.index.findings.calculation;

import java.util.HashSet;
import java.util.Set;

import com.melnevo.core.index.IndexLayer;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for findings of spec items (requirements), which are analysed on particular branches. */
public final class SpecItemUtils {

	private SpecItemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns (as a mutable set) the branches of the project that may hold spec item analysis results for the branch.
	 * This server analyses spec items on no other branch than their own, so the set holds just the branch.
	 */
	public static Set<String> getPossibleSpecItemBranches(String branchName, PublicProjectId projectId,
			IndexLayer indexLayer) {
		// This is a HashSet rather than Set.of, so callers may add branches. The project id and
		// index layer do not change the result.
		Set<String> branches = new HashSet<>();
		branches.add(branchName);
		return branches;
	}
}
