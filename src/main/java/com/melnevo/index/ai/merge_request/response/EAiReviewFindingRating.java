package com.melnevo.index.ai.merge_request.response;

/** A user's rating of a finding that an AI merge request review reported. */
public enum EAiReviewFindingRating {

	/** The finding was helpful. */
	HELPFUL,

	/** The finding was not helpful. */
	NOT_HELPFUL
}
