package com.melnevo.core.analysis;

import java.util.Map;

import org.conqat.engine.index.shared.RepositoryException;

/**
 * Signals that what a repository holds no longer matches what the analysis stored (e.g. a rewritten branch), so the
 * named branches must be rolled back to before the given timestamps.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	/** The timestamps to roll back to (the last one that stays) by branch. */
	private final Map<String, Long> rollbackTimestampsByBranch;

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTimestampsByBranch) {
		super(message, null);
		// Map.copyOf makes an unmodifiable copy, so the getter can hand it out as is; a null
		// branch or timestamp fails here.
		this.rollbackTimestampsByBranch = Map.copyOf(rollbackTimestampsByBranch);
	}

	/** Returns the timestamps to roll back to (the last one that stays) by branch. */
	public Map<String, Long> getRollbackTimestampsByBranch() {
		return rollbackTimestampsByBranch;
	}
}
