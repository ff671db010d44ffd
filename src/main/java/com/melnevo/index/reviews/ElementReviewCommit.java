package com.melnevo.index.reviews;

import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;

/** A review status that a user uploaded for a file, at the commit of the upload. */
public class ElementReviewCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The review status of a file. */
	public enum EReviewStatus {

		/** The file has not been reviewed. */
		NONE,

		/** The file was reviewed and accepted. */
		REVIEWED,

		/** The review asks for rework of the file. */
		REWORK,

		/** The file changed in a way that its review does not cover. */
		UNREVIEWED_CHANGES
	}

	/** The commit of the upload. */
	private final CommitDescriptor commit;

	/** The user who uploaded the status. */
	private final String username;

	/** The uniform path of the reviewed file. */
	private final String uniformPath;

	/** The uploaded status. */
	private final EReviewStatus reviewStatus;

	/** Constructor. */
	public ElementReviewCommit(CommitDescriptor commit, String username, String uniformPath,
			EReviewStatus reviewStatus) {
		this.commit = commit;
		this.username = username;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	/** Returns the status that the upload sets, at the time of its commit. */
	public ElementReviewStatus toReviewStatus() {
		// The status is dated by the upload's commit timestamp, not by when it is applied,
		// matching the timestamp the retriever writes it at.
		return new ElementReviewStatus(reviewStatus, username, commit.getTimestamp());
	}

	/** Returns the uniform path of the reviewed file. */
	public String getUniformPath() {
		return uniformPath;
	}
}
