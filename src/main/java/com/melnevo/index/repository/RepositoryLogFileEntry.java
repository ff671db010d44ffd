package com.melnevo.index.repository;

import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A file that a commit of the repository log added, changed or deleted.
 *
 * @param commit the commit
 * @param uniformPath the file
 * @param commitType what the commit is
 * @param originalPath the path the file had before the commit if it was moved, else {@code null}
 * @param deleted whether the commit deleted the file
 */
public record RepositoryLogFileEntry(CommitDescriptor commit, UniformPath uniformPath, ECommitType commitType,
		@Nullable String originalPath, boolean deleted) implements Serializable {
}
