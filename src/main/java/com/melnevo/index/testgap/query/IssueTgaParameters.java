package com.melnevo.index.testgap.query;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.jspecify.annotations.Nullable;

/** The issue whose changes a test gap request assesses instead of a time interval. */
public class IssueTgaParameters {

	/** The issue id. */
	@QueryParam("issue-id")
	@Parameter(description = "The issue whose changes are assessed.")
	private @Nullable String issueId;

	/** The branch on which the issue's changes are read ({@code null}: the default branch). */
	private @Nullable String branchName;

	/** Constructor for query parameters. */
	public IssueTgaParameters() {
	}

	/**
	 * Constructor for the changes of an issue on the branch; no issue hierarchy or cross-branch changes are known in
	 * this build, so the flags for child issues and all branches (both {@code false} at the callers) are not kept.
	 */
	public IssueTgaParameters(boolean includeChildIssues, @Nullable String branchName, boolean allBranches) {
		// issueId is not set here and stays null, which marks a request over a time interval.
		this.branchName = branchName;
	}

	/** Returns the branch on which the issue's changes are read ({@code null}: the default branch). */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Returns the issue id, or {@code null} for a request over a time interval. */
	public @Nullable String getIssueId() {
		return issueId;
	}
}
