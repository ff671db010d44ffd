package com.melnevo.index.ai.merge_request.response;

import java.io.Serializable;

/** A finding that an AI merge request review reported; users rate it by its id. */
public record AiReviewFinding(String id) implements Serializable {
}
