/*
 * Maps the author, assignee and reviewer names of a merge request to server users through a
 * UserAliasLookup. A null name or a lookup that throws StorageException yields no user, the
 * failure being logged, so one bad lookup never fails the whole resolution.
 */
package com.melnevo.service.issues;

import com.melnevo.core.user.User;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.user.UserAliasLookup;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;

/** Resolves the platform users of merge requests to the users of the server; unknown names stay unresolved. */
public class MelnevoUserAliasResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final UserAliasLookup lookup;

	/** Constructor. */
	public MelnevoUserAliasResolver(UserAliasLookup lookup) {
		this.lookup = lookup;
	}

	/** Resolves the author, assignees and reviewers of the merge request. */
	public MergeRequestUserResolution resolveAllMergeRequestUsers(MergeRequest mergeRequest) {
		// An unresolved author becomes null, while unresolved assignees and reviewers are dropped,
		// so those lists can be shorter than the input.
		return new MergeRequestUserResolution(resolve(mergeRequest.author).orElse(null),
				resolveAll(mergeRequest.assignees), resolveAll(mergeRequest.reviewers));
	}

	private List<User> resolveAll(List<String> names) {
		return names.stream().map(this::resolve).flatMap(Optional::stream).toList();
	}

	private Optional<User> resolve(String name) {
		if (name == null) {
			return Optional.empty();
		}
		try {
			return lookup.resolveUser(name);
		} catch (StorageException e) {
			// The error is logged and swallowed so the remaining names still resolve.
			LOGGER.atError().withThrowable(e).log("Cannot resolve the user {}", name);
			return Optional.empty();
		}
	}
}
