package com.melnevo.index.merge_request;

import java.io.Serializable;
import java.util.Objects;

import org.conqat.engine.index.shared.MergeRequestIdentifier;

/** A merge request of a connected repository as stored in the {@link MergeRequestIndex}. */
public class MergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The identifier of the merge request, with the repository name as configured in the connector. */
	public final MergeRequestIdentifier identifier;

	/** The title of the merge request on its platform. */
	public final String title;

	/** The branch with the changes, {@code null} if not known. */
	public final String sourceBranch;

	/** The branch the changes are to be merged into, {@code null} if not known. */
	public final String targetBranch;

	/** Constructor. */
	public MergeRequest(MergeRequestIdentifier identifier, String title) {
		this(identifier, title, null, null);
	}

	/** Constructor. */
	public MergeRequest(MergeRequestIdentifier identifier, String title, String sourceBranch, String targetBranch) {
		this.identifier = identifier;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.targetBranch = targetBranch;
	}

	/** Returns the branch the changes are to be merged into. */
	public String getTargetBranch() {
		return targetBranch;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MergeRequest mergeRequest && identifier.equals(mergeRequest.identifier)
				&& title.equals(mergeRequest.title)
				&& Objects.equals(sourceBranch, mergeRequest.sourceBranch)
				&& Objects.equals(targetBranch, mergeRequest.targetBranch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(identifier, title, sourceBranch, targetBranch);
	}
}
