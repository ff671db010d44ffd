/*
 * Offers three merge request endpoints backed by project configuration, macro expansion and the AI
 * review engine. They read the project's stored review prompt template, preview a prompt with its
 * macros expanded for a given merge request, and run a review with a caller-supplied prompt and
 * engine. Both POST endpoints parse the merge request id from the body. Each turns the domain
 * exception of its step into the FAILURE variant of a sealed result type, so clients read the
 * outcome from a JSON "type" field rather than the HTTP status.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEngine;
import com.melnevo.index.ai.merge_request.MergeRequestReviewException;
import com.melnevo.index.ai.merge_request.macro.ExpandedPrompt;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.ai.merge_request.macro.MergeRequestMacroProcessor;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.service.Tags;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.lang.ObjectUtils;
import org.jspecify.annotations.NullMarked;

@Path("api/projects/{project}/ai/merge-request")
@NullMarked
public class MergeRequestAiService extends ApiBase {

	/**
	 * Only the review endpoint uses this provider, and there the engine name comes from the
	 * request body, not from the path.
	 */
	@Inject
	private IAiEngineProvider aiEngineProvider;

	@GET
	@Path("review/default-prompt")
    @Operation(summary = "Get default AI review prompt", description = "Returns the default prompt used for AI merge request reviews.", tags = {
            Tags.MERGE_REQUESTS, Tags.AI})
    @RequiresProjectPermission(EProjectPermission.VIEW)
	public String getDefaultAiReviewPrompt(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// Looks up the config by the internal project id; the public id from the path only feeds
		// the error message, and a missing config yields 404.
		ProjectConfiguration config = ProjectUtils.retrieveProjectConfig(getInternalProjectId(), getIndexLayer());
		ObjectUtils.requireNonNullElseThrow(config,
				() -> new NotFoundException("Project with ID '" + projectId + "' was not found."));
		// Returns the template stored in the project configuration without expanding it.
		return config.getAiMergeRequestReviewPromptTemplate();
	}

	@POST
	@Path("review/prompt-preview")
	@Operation(summary = "Create prompt preview", description = "Creates a preview of the given prompt with expanded macros.", tags = {
			Tags.MERGE_REQUESTS })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IAiPromptPreviewResult getPromptPreview(
			@RequestBody PromptPreviewRequestParameters params)
			throws StorageException {
		// Parsing happens outside the try block, so only MacroExpansionException is turned into a
		// FAILURE result; anything fromString throws propagates.
		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId);
		// Bundles the merge request, index layer and internal project id for the expansion step.
		MacroExpansionContext context = new MacroExpansionContext(mergeRequestId, getIndexLayer(),
				getInternalProjectId());

		try {
			ExpandedPrompt expandedPrompt = MergeRequestMacroProcessor.expandMacros(params.prompt, context);
			return new IAiPromptPreviewResult.SuccessfulAiPromptPreviewResult(buildPreviewResult(expandedPrompt));
		} catch (MacroExpansionException e) {
			// Expansion errors return normally, with the exception message as errorMessage.
			return new IAiPromptPreviewResult.FailedAiPromptPreviewResult(e.getMessage());
		}
	}

	/**
	 * Appends each attachment after a blank line: text "Review" with attachments "A" and "B" gives
	 * "Review\n\nA\n\nB". With no attachments the text is returned without trailing separators.
	 */
	private static String buildPreviewResult(ExpandedPrompt expandedPrompt) {
		if (expandedPrompt.attachments().isEmpty()) {
			return expandedPrompt.promptText();
		}
		return expandedPrompt.promptText() + "\n\n" + String.join("\n\n", expandedPrompt.attachments());
	}

	public record PromptPreviewRequestParameters(
			@Parameter(description = "The ID of the merge request.", required = true)
			@JsonProperty("mergeRequestId")
			String mergeRequestId,
			@Parameter(description = "The prompt template with macros that should be expanded in the preview.", required = true)
			@JsonProperty("prompt")
			String prompt
	) {
	}

	/**
	 * Serialized with a "type" property whose value is SUCCESS or FAILURE as mapped below; a new
	 * permitted record also needs an entry here to get a defined type value.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
	@JsonSubTypes({
			@JsonSubTypes.Type(value = IAiPromptPreviewResult.SuccessfulAiPromptPreviewResult.class, name = "SUCCESS"),
			@JsonSubTypes.Type(value = IAiPromptPreviewResult.FailedAiPromptPreviewResult.class, name = "FAILURE")
	})
	public sealed interface IAiPromptPreviewResult permits IAiPromptPreviewResult.SuccessfulAiPromptPreviewResult,
			IAiPromptPreviewResult.FailedAiPromptPreviewResult {

		record SuccessfulAiPromptPreviewResult(@JsonProperty("result") String result) implements
				IAiPromptPreviewResult {
		}

		record FailedAiPromptPreviewResult(@JsonProperty("errorMessage") String errorMessage)
				implements IAiPromptPreviewResult {
		}

	}

    @POST
    @Operation(summary = "Generate AI review with custom prompt", description = "Generates an AI review using the provided prompt.", tags = {
            Tags.MERGE_REQUESTS, Tags.AI})
    @Path("review")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public IMergeRequestAiReviewResult getAiMergeRequestReview(
            @Parameter(description = "The prompt to use for generating the review.", required = true)
            @RequestBody(required = true)
            MergeRequestReviewRequestParameters params)
            throws StorageException, ServiceCallException {
        // Builds a new engine for each call. Its completion callback ignores its second argument
        // and sends each prompt to the engine named in the body.
        AiMergeRequestReviewEngine reviewEngine = new AiMergeRequestReviewEngine(
                (llmPrompt, ignored) -> aiEngineProvider.complete(params.engine, llmPrompt), getIndexLayer(),
                getInternalProjectId());

        // Parsing happens outside the try block, so only MergeRequestReviewException becomes a
        // FAILURE result; storage and service call exceptions propagate.
        MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId);
        try {
            AiReviewResponse review = reviewEngine
                    .reviewMergeRequest(mergeRequestId, params.prompt);
            return new IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult(review);
        } catch (MergeRequestReviewException e) {
            return new IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult(e.getMessage());
        }
    }

    /**
     * All three fields are marked required in the docs. engine selects the provider entry,
     * mergeRequestId goes through MergeRequestIdentifier.fromString, and prompt is passed to the
     * review engine unchanged.
     */
    public record MergeRequestReviewRequestParameters(
            @Parameter(description = "The (internal) name of the configured AI engine to use.", required = true)
            @JsonProperty("engine")
            String engine,
            @Parameter(description = "The id of the merge request to review.", required = true)
            @JsonProperty("mergeRequestId")
            String mergeRequestId,
            @Parameter(description = "The prompt to use for generating the review.", required = true)
            @JsonProperty("prompt")
            String prompt
    ) {
    }

    /**
     * Uses the same tagging scheme as the preview result: clients switch on "type", with SUCCESS
     * wrapping the AiReviewResponse under "result" and FAILURE carrying "errorMessage".
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult.class, name = "SUCCESS"),
            @JsonSubTypes.Type(value = IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult.class, name = "FAILURE")
    })
    public sealed interface IMergeRequestAiReviewResult permits IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult, 
        IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult {

        record SuccessfulMergeRequestAiReviewResult(@JsonProperty("result") AiReviewResponse result) implements IMergeRequestAiReviewResult {
        }

        record FailedMergeRequestAiReviewResult(@JsonProperty("errorMessage") String errorMessage) implements IMergeRequestAiReviewResult {
        }
    }
}
