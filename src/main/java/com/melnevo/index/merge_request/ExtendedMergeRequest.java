package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.voting.VotingRecord;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A merge request with its newest vote and the counts of its findings delta. */
public class ExtendedMergeRequest implements Serializable {

	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The merge request. */
	@JsonProperty("mergeRequest")
	private final MergeRequest mergeRequest;

	/** The newest vote on its source branch, {@code null} if none. */
	@JsonProperty("votingRecord")
	private final @Nullable VotingRecord votingRecord;

	/** The numbers of added and removed findings, {@code null} if not computed. */
	@JsonProperty("findingCounts")
	private final @Nullable MergeRequestFindingCount findingCounts;

	/** Constructor. */
	public ExtendedMergeRequest(MergeRequest mergeRequest, @Nullable VotingRecord votingRecord,
			@Nullable MergeRequestFindingCount findingCounts) {
		this.mergeRequest = mergeRequest;
		this.votingRecord = votingRecord;
		this.findingCounts = findingCounts;
	}

	/** Returns the merge request. */
	public MergeRequest getMergeRequest() {
		return mergeRequest;
	}

	@Override
	public boolean equals(Object other) {
		// A null vote or null counts equals only null. MergeRequest.equals ignores pipeline state
		// and update time, so this comparison ignores them too.
		return other instanceof ExtendedMergeRequest that && mergeRequest.equals(that.mergeRequest)
				&& Objects.equals(votingRecord, that.votingRecord) && Objects.equals(findingCounts, that.findingCounts);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, keeping the two consistent.
		return Objects.hash(mergeRequest, votingRecord, findingCounts);
	}
}
