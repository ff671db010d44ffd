package com.melnevo.index.repository;

import java.io.Serializable;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * A file that a commit added, changed or deleted in a repository.
 *
 * @param commit the commit (transformed branch name, adjusted timestamp)
 * @param path the path of the file in the repository
 * @param type how the commit changed the file
 * @param contentId the identifier of the new content in the repository (e.g. a Git blob id), {@code null} if deleted
 */
public record RepositoryChangeEntry(CommitDescriptor commit, String path, EChangeType type, String contentId)
		implements Serializable {

	/** How a commit changed a file. */
	public enum EChangeType {

		/** The file is new. */
		ADDED,

		/** The content of the file changed. */
		MODIFIED,

		/** The file was deleted. */
		DELETED
	}
}
