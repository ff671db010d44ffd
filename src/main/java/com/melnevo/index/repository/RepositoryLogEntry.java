package com.melnevo.index.repository;

import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * An entry of the repository log: a commit with its revision, message, author and how many files it added, changed
 * and deleted.
 *
 * @param revision the revision, e.g. a Git commit hash
 * @param commit the commit
 * @param message the commit message, or {@code null}
 * @param user the author
 * @param numAddedFiles the number of added files
 * @param numEditedFiles the number of changed files
 * @param numDeletedFiles the number of deleted files
 * @param repositoryIdentifier the identifier of the repository (its connector)
 * @param commitType what the commit is
 * @param uploadDateTimestamp when an upload was made, or {@code null}
 */
public record RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String user,
		int numAddedFiles, int numEditedFiles, int numDeletedFiles, String repositoryIdentifier, ECommitType commitType,
		Long uploadDateTimestamp) implements Serializable {
}
