package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/** The AI reviews of one day in the {@linkplain AiReviewStatisticsService chart data}. */
@NullMarked
public record AiReviewDayEntryDto(
		/** The day as ISO-8601 date (for example 2026-08-24) in the server's time zone. */
		@JsonProperty String date,

		/** Number of reviews started on the day. */
		@JsonProperty long reviewCount,

		/** Number of findings these reviews produced, broken down by rating. */
		@JsonProperty AiReviewFindingCounts findingCounts) {
}
