package com.melnevo.core.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import org.jspecify.annotations.Nullable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/** The chat completions API (as OpenAI defines it) of the model provider behind an {@link AiEngineOption}. */
public interface IAiEngineRestClient extends IRetrofitApi {

	/** Asks the model for the answer to the messages. */
	@POST("v1/chat/completions")
	ChatCompletion complete(@Body ChatRequest request) throws ServiceCallException;

	/** A request: the model and the messages of the conversation. */
	record ChatRequest(@JsonProperty("model") String model, @JsonProperty("messages") List<ChatMessage> messages) {
	}

	/** A message of a conversation; the role is {@code system}, {@code user} or {@code assistant}. */
	record ChatMessage(@JsonProperty("role") String role, @JsonProperty("content") String content) {
	}

	/** The answer: its choices and the tokens it took. */
	record ChatCompletion(@JsonProperty("choices") List<Choice> choices, @JsonProperty("usage") @Nullable Usage usage) {
	}

	/** A choice of the answer, holding the model's message. */
	record Choice(@JsonProperty("message") ChatMessage message) {
	}

	/** The tokens of prompt and answer as the model counted them. */
	record Usage(@JsonProperty("prompt_tokens") long promptTokens,
			@JsonProperty("completion_tokens") long completionTokens) {
	}
}
