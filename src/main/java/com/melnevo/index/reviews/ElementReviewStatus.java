package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;

import java.io.Serializable;

/** The review status of a file: the status, the user who set it last and when. */
public class ElementReviewStatus implements Serializable {

	/**
	 * Instances are stored serialized and sent as JSON. Renaming a field or a JSON property
	 * changes one of these forms.
	 */
	private static final long serialVersionUID = 1L;

	/** The status. */
	@JsonProperty("status")
	private final EReviewStatus status;

	/** The user who set the status last, {@code null} if nobody did. */
	@JsonProperty("lastChangeUser")
	private final String lastChangeUser;

	/** When the status was set (milliseconds), -1 if it never was. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public ElementReviewStatus(@JsonProperty("status") EReviewStatus status,
			@JsonProperty("lastChangeUser") String lastChangeUser, @JsonProperty("timestamp") long timestamp) {
		// Nothing is checked here. A status that was never set has a null user and timestamp -1.
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		this.timestamp = timestamp;
	}

	/** Returns the status. */
	public EReviewStatus getStatus() {
		return status;
	}

	/** Returns the user who set the status last. */
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/** Returns when the status was set. */
	public long getTimestamp() {
		return timestamp;
	}
}
