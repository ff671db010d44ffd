/*
 * Serves a GET endpoint that fetches a code element at an optional commit and asks the AI engine
 * named in the path to summarize it, returning the raw completion text. A missing element gives
 * 404 before any engine call is made.
 */
package com.melnevo.service.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.Tags;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.resource.TokenElementServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Provides AI capabilities
 */
@Path("api/projects/{project}/ai/{engine}/content")
public class TokenElementAiService extends ApiBase {

	/**
	 * Receives the engine name from the path and the built prompt for each summary request.
	 */
	@Inject
	private IAiEngineProvider aiEngineProvider;

	@GET
	@Operation(summary = "Get an AI generated summary for an element", description = "Retrieves the AI summary for an element.", tags = {
			Tags.SOURCE_CODE, Tags.AI })
	@Path("summary")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getAiSummary(
			@Parameter(description = "The interal name of the configured AI engine to use.") @PathParam("engine") String engine,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true) @QueryParam(value = "uniform-path") UniformPath uniformPath)
			throws StorageException, ServiceCallException {
		// Takes the uniform path straight from the query parameter and the history option from t,
		// so the shared element lookup reads the requested commit.
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
		if (element == null) {
			throw new NotFoundException();
		}
		// Only the instruction and the file path go into the prompt string; the element text is
		// passed separately as the second LlmPrompt argument.
		String prompt = "Summarize the content of the following code file, which is named '" + element.getUniformPath()
				+ "'. Be brief about it.";
		return aiEngineProvider.complete(engine, new LlmPrompt(prompt, element.getText()));
	}

}
