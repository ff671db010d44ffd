package com.melnevo.core.ai;

import com.melnevo.commons.service.client.ServiceCallException;

/**
 * Gives the services access to the AI engines (large language models) configured for the server. Each service call
 * gets the provider of the server through its service info.
 */
public interface IAiEngineProvider {

	/**
	 * Sends the prompt to the engine with the given name and returns the model's answer. Throws a
	 * {@link ServiceCallException} if no engine of that name is configured or the engine cannot be reached or fails.
	 */
	String complete(String engineName, LlmPrompt prompt) throws ServiceCallException;
}
