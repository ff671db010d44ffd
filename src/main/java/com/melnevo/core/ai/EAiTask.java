package com.melnevo.core.ai;

/** The tasks AI models are used for; an engine may serve only some of them ({@link AiEngineOption#tasks}). */
public enum EAiTask {

	/** Reviewing merge requests. */
	MERGE_REQUEST_REVIEW,

	/** Clustering tests by the embeddings of their code, to suggest tests. */
	TEST_CLUSTERING
}
