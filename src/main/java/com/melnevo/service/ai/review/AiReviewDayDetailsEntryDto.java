package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One agentic review in the {@linkplain AiReviewStatisticsService day details list}: the day-level
 * overview of an AI merge request review entry, i.e. who triggered it, how long it took, what it
 * cost (where costs are recorded) and which comments it produced.
 */
@NullMarked
public record AiReviewDayDetailsEntryDto(
		/** Public id of the project the review belongs to, as used for project-scoped API calls. */
		@JsonProperty String project,

		/** Identifier of the reviewed merge request. */
		@JsonProperty MergeRequestIdentifier mergeRequest,

		/**
		 * Title of the reviewed merge request at the time of the listing, or {@code null} if that
		 * merge request can no longer be found in the merge request index.
		 */
		@JsonProperty @Nullable String mergeRequestTitle,

		/** Platform-dependent account name of the user that triggered the review. */
		@JsonProperty String triggeredBy,

		/** The Melnevo user that triggered the review, or {@code null} if it can no longer be resolved. */
		@JsonProperty @Nullable User triggeredByUser,

		/** Epoch millis of the start of the review. */
		@JsonProperty long startTimestamp,

		/** Duration of the review in milliseconds. */
		@JsonProperty long durationMillis,

		/** Total cost summed over the review's steps, or {@code null} if no step costs are recorded. */
		@JsonProperty @Nullable Double cost,

		/** Number of comments the review produced, broken down by rating. */
		@JsonProperty AiReviewFindingCounts findingCounts) {
}
