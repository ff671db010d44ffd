package com.melnevo.index.testimpact.suggestion;

/**
 * The summary type under which the embedding-clustering routes read their jobs; the trigger runs them as
 * change-independent jobs, so their stored summary is a {@link ChangeIndependentJobResultSummary}.
 */
public interface EmbeddingClusteringJobResultSummary extends ITestSuggestionJobResultSummary {
}
