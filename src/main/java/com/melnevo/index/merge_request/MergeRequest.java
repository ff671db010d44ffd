package com.melnevo.index.merge_request;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.conqat.engine.index.shared.MergeRequestIdentifier;

/** A merge request of a connected repository as stored in the {@link MergeRequestIndex}. */
public class MergeRequest implements Serializable {

	/**
	 * Changing this makes merge requests already stored in the index unreadable.
	 */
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
		// Both branches stay null, so the annotation trigger never matches this merge request to a
		// branch.
		this(identifier, title, null, null);
	}

	/** The state of the merge request on its platform. */
	public final EMergeRequestStatus status;

	/** Whether the build pipelines of the merge request's head have completed. */
	public final BuildPipelineInfo buildPipelineInfo;

	/** The platform's user name of the author, {@code null} if not known. */
	public final String author;

	/** The platform's user names of the assignees. */
	public final List<String> assignees;

	/** The platform's user names of the requested reviewers. */
	public final List<String> reviewers;

	/** When the merge request was last updated on its platform (milliseconds), {@code null} if not known. */
	public final Long updatedAt;

	/** Constructor for an open merge request. */
	public MergeRequest(MergeRequestIdentifier identifier, String title, String sourceBranch, String targetBranch) {
		// Defaults: open, pipelines not complete, author and update time unknown, no assignees or
		// reviewers.
		this(identifier, title, sourceBranch, targetBranch, EMergeRequestStatus.OPEN, new BuildPipelineInfo(false),
				null, List.of(), List.of(), null);
	}

	/** Constructor. */
	public MergeRequest(MergeRequestIdentifier identifier, String title, String sourceBranch, String targetBranch,
			EMergeRequestStatus status, BuildPipelineInfo buildPipelineInfo, String author, List<String> assignees,
			List<String> reviewers, Long updatedAt) {
		this.identifier = identifier;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.targetBranch = targetBranch;
		this.status = status;
		this.buildPipelineInfo = buildPipelineInfo;
		this.author = author;
		// These are unmodifiable copies; a null list or a null element throws, so pass empty lists
		// instead.
		this.assignees = List.copyOf(assignees);
		this.reviewers = List.copyOf(reviewers);
		this.updatedAt = updatedAt;
	}

	/** Returns the name of the repository, as configured in the connector. */
	public String getRepositoryName() {
		return identifier.repositoryName;
	}

	/** Returns the branch with the changes. */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/** Returns whether the merge request is open. */
	public boolean isOpen() {
		return status == EMergeRequestStatus.OPEN;
	}

	/** Returns whether the merge request is closed without merge and so is no longer kept. */
	public boolean shouldBeRemovedFromIndex() {
		// Merged merge requests are kept; only closed ones are dropped.
		return status == EMergeRequestStatus.CLOSED;
	}

	/** Returns the branch the changes are to be merged into. */
	public String getTargetBranch() {
		return targetBranch;
	}

	@Override
	public boolean equals(Object other) {
		// Identifier and title must not be null. Pipeline state and update time are not compared,
		// so a change in only those counts as no change in
		// MergeRequestIndex.reAssociateMergeRequest.
		return other instanceof MergeRequest mergeRequest && identifier.equals(mergeRequest.identifier)
				&& title.equals(mergeRequest.title)
				&& Objects.equals(sourceBranch, mergeRequest.sourceBranch)
				&& Objects.equals(targetBranch, mergeRequest.targetBranch) && status == mergeRequest.status
				&& Objects.equals(author, mergeRequest.author) && assignees.equals(mergeRequest.assignees)
				&& reviewers.equals(mergeRequest.reviewers);
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields that equals compares, so equal objects always get equal
		// hashes.
		return Objects.hash(identifier, title, sourceBranch, targetBranch, status);
	}
}
