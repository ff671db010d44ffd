package com.melnevo.service.repository;

import org.conqat.lib.commons.collections.SetMap;

/** The branches of a project, each with its tags (every branch is a key, also without tags). */
public class BranchesInfo {

	/** The tags by branch. */
	private final SetMap<String, String> branchTags = new SetMap<>();

	/** Returns the tags by branch. */
	public SetMap<String, String> getBranchTags() {
		// The field itself is returned, so callers add branches and tags to this map directly.
		return branchTags;
	}
}
