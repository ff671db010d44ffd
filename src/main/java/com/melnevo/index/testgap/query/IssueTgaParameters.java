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

	/** Returns the issue id, or {@code null} for a request over a time interval. */
	public @Nullable String getIssueId() {
		return issueId;
	}
}
