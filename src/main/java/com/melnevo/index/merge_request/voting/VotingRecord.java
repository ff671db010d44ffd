package com.melnevo.index.merge_request.voting;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * The vote posted for the analysed head commit of a merge request's source branch; the approval is {@code null} if the
 * commit's analysis voted on no merge request.
 */
public record VotingRecord(@JsonProperty("commit") CommitDescriptor commit, @JsonProperty("approved") Boolean approved,
		@JsonProperty("message") String message) implements Serializable {
}
