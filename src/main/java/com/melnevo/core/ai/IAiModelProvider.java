package com.melnevo.core.ai;

/** Tells which AI models the server offers for a task. */
public interface IAiModelProvider {

	/** Returns whether a chat model is configured for the task and project of the parameters. */
	boolean hasChatModel(ChatModelParameters parameters);

	/** Returns whether an embedding model is configured for the task and project of the parameters. */
	boolean hasEmbeddingModel(EmbeddingModelParameters parameters);
}
