package com.melnevo.index.merge_request;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The numbers of findings a merge request adds and removes (its source branch against its target branch). */
public record MergeRequestFindingCount(@JsonProperty("added") int added, @JsonProperty("removed") int removed)
		implements Serializable {
}
