package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;

/**
 * Interface for interpreters that extract information from revision strings for external storage.
 */
public interface IRevisionInterpretation {

	/**
	 * Extracts the committer info (name and timestamp) from a revision.
	 *
	 * @param revision  a revision that possibly carries extra information
	 * @param branchDir the branch
	 * @return the commit descriptor, if it could be extracted, otherwise {@code empty()}
	 */
	Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchDir) throws RepositoryException;

	/**
	 * Whether the revision interpretation may need to reschedule itself in case that revision information is not yet
	 * fully available.
	 */
	default boolean mayRequireReschedule() {
		// By default an interpretation never asks for rescheduling; implementations whose revision
		// data may arrive later override this.
		return false;
	}

	/** Closes the interpretation session, releasing any associated resources. */
	default void close() {
		// override only if resources need to be released
	}
}
