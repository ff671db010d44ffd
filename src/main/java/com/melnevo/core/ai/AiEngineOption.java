package com.melnevo.core.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;

import java.util.Set;

/**
 * Server multi-option {@value #OPTION_ID}: one entry per AI engine, named by its selector, which the AI routes name.
 * An engine is a model provider that speaks the chat completions protocol of OpenAI ({@code v1/chat/completions}
 * below its URL).
 */
public class AiEngineOption implements IOption {

	/**
	 * The defaults are empty strings and empty sets, not null, so readers call isEmpty without a
	 * null check. Empty tasks or projects mean the engine serves all of them.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "ai.engines";

	/** The base URL of the model provider, ending with a slash. */
	@JsonProperty("url")
	public String url = "";

	/** The API key sent as bearer token, empty for none. */
	@JsonProperty("apiKey")
	public String apiKey = "";

	/** The name of the chat model, empty if the engine offers none. */
	@JsonProperty("chatModel")
	public String chatModel = "";

	/** The name of the embedding model, empty if the engine offers none. */
	@JsonProperty("embeddingModel")
	public String embeddingModel = "";

	/** The names of the {@link EAiTask}s the engine's models serve; empty for all. */
	@JsonProperty("tasks")
	public Set<String> tasks = Set.of();

	/** The public ids of the projects the engine's models serve; empty for all. */
	@JsonProperty("projects")
	public Set<String> projects = Set.of();
}
