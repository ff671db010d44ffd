package com.melnevo.core.ai;

/**
 * Gives the services access to the AI engines (large language models) configured for the server. Each service call
 * gets the provider of the server through its service info.
 */
public interface IAiEngineProvider {
	// the completion API comes with the AI services that call it
}
