package com.melnevo.index.ai.merge_request.response;

import java.io.Serializable;

/**
 * A finding that an AI merge request review reported; users rate it by its id.
 *
 * @param id the id of the finding within its review
 * @param uniformPath the file the finding is about
 * @param line the line of the file (as changed by the merge request) the finding is about
 * @param comment what the review says
 */
public record AiReviewFinding(String id, String uniformPath, int line, String comment) implements Serializable {
}
