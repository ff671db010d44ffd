/*
 * Exposes two project-scoped REST endpoints for AI reviews of merge requests. The GET endpoint
 * returns the built-in review prompt, and clients may send it back unchanged or edited. The POST
 * endpoint builds a review engine for each request, wiring its language-model calls to the AI
 * engine named in the request body, then reviews the given merge request with the caller's prompt.
 * Review failures come back as a typed FAILURE result rather than an error status; storage and
 * service-call exceptions still propagate to the caller.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEngine;
import com.melnevo.index.ai.merge_request.MergeRequestReviewException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * The {project} segment selects the project whose storage the review reads, and both endpoints
 * require only VIEW permission on it.
 */
@Path("api/projects/{project}/ai/merge-request")
@NullMarked
public class MergeRequestAiService extends ApiBase {

	/**
	 * Only the GET endpoint serves this text; the POST endpoint never falls back to it and always
	 * uses the prompt from the request body.
	 */
	@VisibleForTesting
	public static final String BASIC_PROMPT =
			"You are a senior software engineer. Perform a review of the following code changes, focussing on "
					+ "functional suitability, correctness-related issues, and security vulnerabilities. Identify and describe "
					+ "issues in an objective and fact-based manner. Maintain a clear, polite and supportive tone without "
					+ "excessive praise. Provide concrete suggestions or fixes where applicable. "
					+ "Do not comment on code that is already correct and follows best practice, and refrain from nit-picking "
					+ "style details.";

	/**
	 * The default AI review prompt.
	 */
	@GET
	@Path("review/default-prompt")
	@Operation(summary = "Get default AI review prompt", description = "Returns the default prompt used for AI merge "
			+ "request reviews.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getDefaultAiReviewPrompt() {
		return BASIC_PROMPT;
	}

	/**
	 * Generates an AI review using the custom prompt.
	 */
	@POST
	@Operation(summary = "Generate AI review with custom prompt", description = "Generates an AI review using the "
			+ "provided prompt.", tags = "Merge Requests")
	@Path("review")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IMergeRequestAiReviewResult getAiMergeRequestReview(
			@Parameter(description = "The prompt to use for generating the review.", required = true) @RequestBody(
					required = true) MergeRequestReviewRequestParameters params)
			throws StorageException, ServiceCallException {
		// The lambda captures params, so every completion the engine asks for goes to the engine
		// named in this request; its second argument is not used.
		AiMergeRequestReviewEngine reviewEngine = new AiMergeRequestReviewEngine(
				(llmPrompt, ignored) -> serviceInfo.getAiEngineProvider().complete(params.engine(), llmPrompt),
				getProjectStorageSystem());
		// Parsing happens outside the try block, so any exception from it bypasses the FAILURE
		// mapping below.
		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId());
		try {
			// The caller's prompt is passed as is; nothing here checks that it is non-empty.
			String review = reviewEngine.reviewMergeRequest(mergeRequestId, params.prompt());
			return new IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult(review);
		} catch (MergeRequestReviewException e) {
			// Only MergeRequestReviewException is mapped here, and its message becomes
			// errorMessage; StorageException and ServiceCallException leave the method and surface
			// as errors.
			return new IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult(e.getMessage());
		}

	}

	/**
	 * Request parameters for generating AI merge request review.
	 */
	public record MergeRequestReviewRequestParameters(
			@Parameter(description = "The (internal) name of the configured AI engine to use.", required = true) @JsonProperty(
					"engine") String engine,
			@Parameter(description = "The id of " + "the merge request to review.", required = true) @JsonProperty(
					"mergeRequestId") String mergeRequestId,
			@Parameter(description = "The prompt to use for generating the review.", required = true) @JsonProperty(
					"prompt") String prompt) {
	}

	/**
	 * Merge request review result, which can be successful or failed.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
	@JsonSubTypes({
			// Jackson writes the name into a "type" property, so a success serializes as
			// {"type":"SUCCESS","review":"..."} and a failure as
			// {"type":"FAILURE","errorMessage":"..."}; clients switch on that field.
			@JsonSubTypes.Type(value = IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult.class, name = "SUCCESS"),
			@JsonSubTypes.Type(value = IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult.class, name = "FAILURE")
	})
	public sealed interface IMergeRequestAiReviewResult
			permits IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult,
			IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult {

		/** Successful review result containing the generated review text. */
		record SuccessfulMergeRequestAiReviewResult(@JsonProperty("review") String review)
				implements IMergeRequestAiReviewResult {
		}

		/** Failed review result containing the error message. */
		record FailedMergeRequestAiReviewResult(@JsonProperty("errorMessage") String errorMessage)
				implements IMergeRequestAiReviewResult {
		}
	}
}
