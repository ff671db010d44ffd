package com.melnevo.index.resource;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

/** The time interval from a baseline timestamp on the branch of the end commit up to the end commit. */
public class BaselinedServiceQueryOptions extends TimeIntervalBasedServiceQueryOptions {

	/** Constructor. */
	public BaselinedServiceQueryOptions(@Nullable UnresolvedCommitDescriptor endCommit, long baselineTimestamp) {
		// Without an end commit the baseline has no branch either. Otherwise it uses the end
		// commit's branch at the baseline time.
		super(endCommit, new UnresolvedCommitDescriptor(endCommit == null ? null : endCommit.getBranchName(),
				baselineTimestamp));
	}
}
