package com.melnevo.index.repository.git.debug_dump.dump;

import java.util.Map;

/**
 * The Git data of a repository for debugging: its branches with the commits they point to, and the output of
 * {@code git log --all --format='%H %P %ct %s'} (commit, parents, commit time and subject, newest first).
 */
public class GitRepositoryDump {

	/** The head commits of the branches, by branch name. */
	private final Map<String, String> headCommitsByBranchName;

	/** The output of the {@code git log} command. */
	private final String gitLog;

	/** Constructor. */
	public GitRepositoryDump(Map<String, String> headCommitsByBranchName, String gitLog) {
		// The map is kept as given, not copied. With no getters, only reflection, as in JSON
		// serialization, reads these fields.
		this.headCommitsByBranchName = headCommitsByBranchName;
		this.gitLog = gitLog;
	}
}
