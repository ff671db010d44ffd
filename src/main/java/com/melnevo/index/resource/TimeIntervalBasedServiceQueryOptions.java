package com.melnevo.index.resource;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * The time interval of a request, from the {@code baseline} to the {@code end} commit (query parameters of the form
 * {@code [branch:]timestamp}). Without an end commit the interval ends at the head of the default branch; without a
 * baseline it starts at the beginning of the default branch's history.
 */
public class TimeIntervalBasedServiceQueryOptions {

	/** The start of the history, as the baseline of an interval without one. */
	private static final UnresolvedCommitDescriptor HISTORY_START = new UnresolvedCommitDescriptor(null, 0);

	/** The end commit. */
	@QueryParam("end")
	@Parameter(description = "The end commit of the time interval.")
	private @Nullable UnresolvedCommitDescriptor endCommit;

	/** The baseline commit. */
	@QueryParam("baseline")
	@Parameter(description = "The baseline (start) commit of the time interval.")
	private @Nullable UnresolvedCommitDescriptor baselineCommit;

	/** Constructor for query parameters. */
	public TimeIntervalBasedServiceQueryOptions() {
	}

	/** Constructor. */
	public TimeIntervalBasedServiceQueryOptions(@Nullable UnresolvedCommitDescriptor endCommit,
			@Nullable UnresolvedCommitDescriptor baselineCommit) {
		// Either commit may be null. The getters and resolvers below put HISTORY_START in place of
		// a missing baseline.
		this.endCommit = endCommit;
		this.baselineCommit = baselineCommit;
	}

	/** Returns the baseline commit as given (the start of the history if none is). */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		// A missing baseline reads as HISTORY_START (no branch, timestamp 0), never as null, so
		// callers need no null check.
		return baselineCommit == null ? HISTORY_START : baselineCommit;
	}

	/** Resolves the baseline commit in the project whose storage system is supplied. */
	public CommitDescriptor resolveBaselineCommit(
			SupplierWithException<? extends CommitResolvingStorageSystem, StorageException> storageSystemSupplier)
			throws StorageException {
		// This makes the same substitution as getBaselineCommit, so the resolved baseline agrees
		// with the one reported unresolved.
		return UnresolvedCommitDescriptorUtils.resolve(baselineCommit == null ? HISTORY_START : baselineCommit,
				storageSystemSupplier);
	}

	/** Resolves the end commit in the project whose storage system is supplied. */
	public CommitDescriptor resolveEndCommit(
			SupplierWithException<? extends CommitResolvingStorageSystem, StorageException> storageSystemSupplier)
			throws StorageException {
		// Unlike the baseline, a missing end commit is passed on as null;
		// UnresolvedCommitDescriptorUtils decides how it resolves.
		return UnresolvedCommitDescriptorUtils.resolve(endCommit, storageSystemSupplier);
	}
}
