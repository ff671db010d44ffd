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

	/** Constructor. */
	public MergeRequest(MergeRequestIdentifier identifier, String title) {
		this.identifier = identifier;
		this.title = title;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MergeRequest mergeRequest && identifier.equals(mergeRequest.identifier)
				&& title.equals(mergeRequest.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(identifier, title);
	}
}
