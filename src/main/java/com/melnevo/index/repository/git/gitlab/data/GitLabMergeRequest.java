package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A merge request of a GitLab project as its REST API answers it. */
public class GitLabMergeRequest {

	/** The number of the merge request within its project. */
	@JsonProperty("iid")
	public long iid;

	/** The title. */
	@JsonProperty("title")
	public String title;

	/** The state: {@code opened}, {@code closed}, {@code locked} or {@code merged}. */
	@JsonProperty("state")
	public String state;

	/** The branch with the changes. */
	@JsonProperty("source_branch")
	public String sourceBranch;

	/** The branch the changes are to be merged into. */
	@JsonProperty("target_branch")
	public String targetBranch;

	/** The id of the project holding the source branch. */
	@JsonProperty("source_project_id")
	public long sourceProjectId;

	/** The id of the project holding the target branch. */
	@JsonProperty("target_project_id")
	public long targetProjectId;
}
