package com.melnevo.index.ai.merge_request.response;

import java.io.Serializable;
import java.util.List;

/** The result of an AI review of a merge request, identified by its id, with the findings it reported. */
public record AiReviewResponse(String id, List<AiReviewFinding> findings) implements Serializable {
}
