package com.melnevo.index.repository.git;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.index.shared.RepositoryException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * The repository that a {@link GitRepositoryConnection} reads, in the local directory where it lies. A repository
 * named by a path or a {@code file:} URL is read in place, so its directory is the repository itself.
 */
public class GitMainRepository {

	/** The repository. */
	private final Repository repository;

	/** The directory of the repository (its working tree, or the repository itself if it is bare). */
	private final Path localDirectory;

	/** Constructor. */
	public GitMainRepository(Repository repository, Path localDirectory) {
		// The repository is not opened or closed here; whoever opened it owns it.
		this.repository = repository;
		this.localDirectory = localDirectory;
	}

	/** Returns the repository. */
	public Repository getRepository() {
		return repository;
	}

	/** Returns the directory of the repository. */
	public Path getLocalDirectory() {
		return localDirectory;
	}

	/** Returns the commits that any ref of the repository reaches, newest first (as {@code git log --all}). */
	public List<RevCommit> getAllCommits() throws RepositoryException {
		try {
			List<RevCommit> commits = new ArrayList<>();
			// Listing all refs and walking the log can both fail; either failure becomes a
			// RepositoryException.
			Git.wrap(repository).log().all().call().forEach(commits::add);
			return commits;
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException("Cannot read the commits: " + e.getMessage(), e);
		}
	}
}
