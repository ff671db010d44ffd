package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** The {@linkplain AiReviewStatisticsService chart data} of AI reviews: one entry per day, in ascending order. */
@NullMarked
public record AiReviewStatisticsDto(
		/** The days of the time frame, including days without reviews. */
		@JsonProperty List<AiReviewDayEntryDto> days) {
}
