package com.melnevo.service.testimpact.information_retrieval;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

/** The options of a related-test search for a code delta: the changes since a baseline and/or of an issue. */
public class RelatedTestsRequestOptions extends RelatedTestsRequestOptionsBase {

	/** The baseline; the methods changed after it up to the end commit form the delta. */
	@QueryParam("baseline")
	@Parameter(description = "The baseline ([branch:]timestamp): the methods changed after it form the delta.")
	public UnresolvedCommitDescriptor baselineCommit;

	/** The issue whose changed methods form the delta. */
	@QueryParam("issue-id")
	@Parameter(description = "The issue whose changed methods form the delta.")
	public String issueId;

	/** Whether the end commit must be processed (else 412). */
	@QueryParam("ensure-processed")
	@Parameter(description = "Whether to answer 412 if the end commit has not been processed yet.")
	public boolean ensureProcessed;
}
