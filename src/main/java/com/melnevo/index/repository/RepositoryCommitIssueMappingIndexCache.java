package com.melnevo.index.repository;

import com.melnevo.wia.MelnevoIssueId;

import java.util.HashMap;
import java.util.Map;

/** The first and last commits of issues, loaded once for a request (see {@code TgaRequestUtils}). */
public class RepositoryCommitIssueMappingIndexCache {

	/** The commits by issue; issues without commits are absent. */
	private final Map<MelnevoIssueId, FirstLastCommit> commits = new HashMap<>();

	/** Records the first and last commit of the issue. */
	public void put(MelnevoIssueId issueId, FirstLastCommit firstLastCommit) {
		// A second put for the same issue replaces the earlier pair.
		commits.put(issueId, firstLastCommit);
	}

	/** Returns the first and last commit of the issue, {@code null} if no commit belongs to it. */
	public FirstLastCommit getValue(MelnevoIssueId issueId) {
		// Gives null for any issue that was never put.
		return commits.get(issueId);
	}
}
