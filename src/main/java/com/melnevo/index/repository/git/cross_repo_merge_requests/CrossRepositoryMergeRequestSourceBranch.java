package com.melnevo.index.repository.git.cross_repo_merge_requests;

/** The source branch of a cross-repository merge request (as named in the connector's repository) and its head commit. */
public record CrossRepositoryMergeRequestSourceBranch(String branchName, String headCommit) {
}
