/*
 * Flattens a check run or a commit status into a name and status pair; IN_PROGRESS becomes
 * "in_progress", matching its JSON value.
 */
package com.melnevo.index.repository.git.github.data;

public record GitHubBuildJob(
		String name,
		String status
) {

	public GitHubBuildJob(CheckRun checkRun) {
		this(checkRun.name(), checkRun.status().name().toLowerCase());
	}

	public GitHubBuildJob(GitHubCommitStatus commitStatus) {
		this(commitStatus.context(), commitStatus.state());
	}
}
