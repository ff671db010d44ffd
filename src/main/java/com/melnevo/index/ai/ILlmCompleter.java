package com.melnevo.index.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.LlmPrompt;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/** Asks a large language model (e.g. an AI engine of the server) for the answer to a prompt. */
@FunctionalInterface
public interface ILlmCompleter {

	/**
	 * Returns the model's answer to the prompt; the progress listener, if given, may be told of the steps of the
	 * request.
	 */
	String complete(LlmPrompt prompt, @Nullable Consumer<String> progressListener) throws ServiceCallException;
}
