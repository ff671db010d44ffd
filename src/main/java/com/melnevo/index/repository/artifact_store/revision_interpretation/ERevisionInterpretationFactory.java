package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The kinds of {@link IRevisionInterpretation} an artifact store connector applies to the revision part of an
 * artifact path. A connector names one as {@code <name>} or {@code <name>:<argument>}.
 */
public enum ERevisionInterpretationFactory {

	/** The revision is a timestamp; the argument names its unit ({@code millis}, the default, or {@code seconds}). */
	TIMESTAMP {
		@Override
		protected IRevisionInterpretation create(String argument, RepositoryRevisionIndex revisionIndex) {
			// Any argument but "seconds", null included, means milliseconds; e.g. "1700000000" in
			// seconds gives 1700000000000.
			long factor = "seconds".equals(argument) ? 1000 : 1;
			return (revision, branch) -> {
				try {
					return Optional.of(new CommitDescriptor(branch, Long.parseLong(revision.trim()) * factor));
				} catch (NumberFormatException e) {
					// A revision that is not a number gives no commit, so its upload is skipped.
					return Optional.empty();
				}
			};
		}
	},

	/**
	 * The revision is a revision of a code repository of the project: the upload belongs to the first analysed
	 * commit of that revision, which may not be analysed yet.
	 */
	CONNECTOR {
		@Override
		protected IRevisionInterpretation create(String argument, RepositoryRevisionIndex revisionIndex) {
			return new IRevisionInterpretation() {
				@Override
				public Optional<CommitDescriptor> interpretRevision(String revision, String branch)
						throws RepositoryException {
					try {
						return revisionIndex.getFirstProcessedCommit(revision.trim());
					} catch (StorageException e) {
						// Wrapped, as interpretRevision may only throw RepositoryException.
						throw new RepositoryException(e.getMessage(), e);
					}
				}

				@Override
				public boolean mayRequireReschedule() {
					// The revision may not be analysed yet, so its upload may need another run.
					return true;
				}
			};
		}
	};

	/** Creates the interpretation with the argument of the specification ({@code null} if none). */
	protected abstract IRevisionInterpretation create(String argument, RepositoryRevisionIndex revisionIndex);

	/** Creates the interpretation that the specification {@code <name>[:<argument>]} names. */
	public static IRevisionInterpretation fromSpecification(String specification,
			RepositoryRevisionIndex revisionIndex) {
		// Limit 2 keeps colons in the argument, e.g. "TIMESTAMP:seconds". The name is
		// case-sensitive, and an unknown one makes valueOf throw IllegalArgumentException.
		String[] parts = specification.split(":", 2);
		return valueOf(parts[0].trim()).create(parts.length > 1 ? parts[1].trim() : null, revisionIndex);
	}
}
