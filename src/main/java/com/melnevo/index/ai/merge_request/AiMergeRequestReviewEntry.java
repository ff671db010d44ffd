package com.melnevo.index.ai.merge_request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

/**
 * A stored AI review of a merge request.
 *
 * @param response the review result
 * @param startTimestamp when the review started (ms); the review is stored under it
 * @param endTimestamp when the review ended (ms)
 * @param sourceHead the head commit of the merge request's source branch that was reviewed
 * @param triggerCommentId the id of the comment that triggered the review, 0 if none
 * @param ackReactionId the id of the reaction that acknowledged the trigger comment, 0 if none
 * @param summaryNoteId the id of the summary note posted to the merge request, 0 if none
 * @param postedDiscussionIds the ids of the discussions posted to the merge request
 * @param triggeredBy the name of the user who triggered the review
 * @param agentsRun the review agents that ran
 * @param failedAgentNames the names of the review agents that failed
 * @param stepCosts the cost of each review step by step name
 */
public record AiMergeRequestReviewEntry(AiReviewResponse response, long startTimestamp, long endTimestamp,
		String sourceHead, long triggerCommentId, long ackReactionId, long summaryNoteId,
		List<String> postedDiscussionIds, String triggeredBy, List<ReviewAgentAttribution> agentsRun,
		List<String> failedAgentNames, Map<String, Double> stepCosts) implements Serializable {

	/** Returns the timestamp that identifies the review: its start. */
	public long timestamp() {
		// The start, not the end, identifies the review, so this value stays equal to the index
		// key whatever endTimestamp holds.
		return startTimestamp;
	}

	/** Returns the cost summed over the review's steps. */
	public double totalCost() {
		// An empty cost map sums to 0.0.
		return stepCosts.values().stream().mapToDouble(Double::doubleValue).sum();
	}

	/**
	 * A review agent that ran in a review.
	 *
	 * @param id the id of the agent
	 * @param name the name of the agent at the time of the review
	 */
	public record ReviewAgentAttribution(String id, String name) implements Serializable {
	}
}
