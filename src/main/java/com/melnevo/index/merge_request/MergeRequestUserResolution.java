package com.melnevo.index.merge_request;

import com.melnevo.core.user.User;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** The users of the server that a merge request's author, assignees and reviewers are. */
public record MergeRequestUserResolution(@Nullable User resolvedAuthor, List<User> resolvedAssignees,
		List<User> resolvedReviewers) {
}
