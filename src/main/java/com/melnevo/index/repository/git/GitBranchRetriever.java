package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.TreeSet;

import org.conqat.engine.index.shared.RepositoryException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/** Lists the branches of a remote Git repository without cloning it. */
public final class GitBranchRetriever {

	private GitBranchRetriever() {
		// Static helpers only.
	}

	/**
	 * Returns the names of the branches of the repository at the URL (sorted), read with the user name and password
	 * (a local path or {@code file:} URL needs none).
	 */
	public static Collection<String> getGitBranches(String url, String username, String password)
			throws RepositoryException {
		try {
			Collection<Ref> refs = Git.lsRemoteRepository().setRemote(url).setHeads(true)
					.setCredentialsProvider(new UsernamePasswordCredentialsProvider(String.valueOf(username),
							String.valueOf(password)))
					.call();
			// The tree set sorts the names and drops duplicates.
			TreeSet<String> branches = new TreeSet<>();
			for (Ref ref : refs) {
				// For example, refs/heads/feature/x becomes feature/x.
				branches.add(ref.getName().substring(Constants.R_HEADS.length()));
			}
			return branches;
		} catch (GitAPIException e) {
			throw new RepositoryException("Could not list the branches of " + url, e);
		}
	}
}
