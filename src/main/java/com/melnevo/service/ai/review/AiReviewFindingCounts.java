package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Number of findings (comments) of AI reviews, broken down by their rating. */
@NullMarked
public record AiReviewFindingCounts(
		/** Findings rated as helpful. */
		@JsonProperty long helpful,

		/** Findings rated as not helpful. */
		@JsonProperty long notHelpful,

		/** Findings nobody rated. */
		@JsonProperty long unrated) {

	/** Tallies findings by their rating. */
	public static final class AiReviewFindingCounter {

		private long helpful;

		private long notHelpful;

		private long unrated;

		/** Counts one finding with the rating, {@code null} for an unrated finding. */
		public void add(@Nullable EAiReviewFindingRating rating) {
			// The early return handles null before the switch, which would throw on a null enum.
			if (rating == null) {
				unrated += 1;
				return;
			}
			// Only HELPFUL and NOT_HELPFUL are counted here.
			switch (rating) {
			case HELPFUL -> helpful += 1;
			case NOT_HELPFUL -> notHelpful += 1;
			}
		}

		/** Returns the counts so far. */
		public AiReviewFindingCounts build() {
			// This returns a snapshot of the counts, and the counter can keep counting afterwards.
			return new AiReviewFindingCounts(helpful, notHelpful, unrated);
		}
	}
}
