package com.melnevo.core.precommit;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Names of the branches on which pre-commit analyses run: each user has their own, named by the prefix
 * {@value #PRECOMMIT_BRANCH_PREFIX}, the user name and what the changes are based on.
 */
public final class PreCommitUtils {

	/** The prefix of the names of pre-commit branches. */
	public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	private PreCommitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the name of the user's pre-commit branch for changes on top of the commit of the (repository) id. */
	public static String createPrecommitBranchNameForCommitId(String username, String commitId) {
		return PRECOMMIT_BRANCH_PREFIX + username + "__commit__" + commitId;
	}
}
