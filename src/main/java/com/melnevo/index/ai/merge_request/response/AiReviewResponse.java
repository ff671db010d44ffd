package com.melnevo.index.ai.merge_request.response;

import java.io.Serializable;

/** The result of an AI review of a merge request, identified by its id. */
public record AiReviewResponse(String id) implements Serializable {
}
