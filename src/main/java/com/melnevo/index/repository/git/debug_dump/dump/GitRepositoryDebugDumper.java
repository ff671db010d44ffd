package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.index.repository.git.GitMainRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/** Dumps the Git data of a repository for debugging. */
public final class GitRepositoryDebugDumper {

	private GitRepositoryDebugDumper() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the branches of the repository with their head commits and the log of all its commits. */
	public static GitRepositoryDump getRepositoryDump(GitMainRepository repository) throws RepositoryException {
		// Sorted by branch name, so the JSON lists the branches in a stable order.
		Map<String, String> heads = new TreeMap<>();
		try {
			// Only local branches under "refs/heads/" are read; tags and remote-tracking refs are
			// left out.
			for (Ref ref : repository.getRepository().getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
				// Drops the "refs/heads/" prefix, so "refs/heads/main" is stored as "main" with
				// its full 40-character commit hash.
				heads.put(Repository.shortenRefName(ref.getName()), ref.getObjectId().name());
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the branches: " + e.getMessage(), e);
		}
		StringBuilder log = new StringBuilder();
		for (RevCommit commit : repository.getAllCommits()) {
			// A root commit has no parents, so its line holds two spaces between the hash and the
			// time.
			String parents = Arrays.stream(commit.getParents()).map(RevCommit::name).collect(Collectors.joining(" "));
			// The commit time is in seconds since the epoch, as in Git's %ct.
			log.append(commit.name()).append(' ').append(parents).append(' ').append(commit.getCommitTime())
					.append(' ').append(commit.getShortMessage()).append('\n');
		}
		return new GitRepositoryDump(heads, log.toString());
	}

	/**
	 * Writes the dump of the repository and the branch labels of its commits as JSON into a new file of the folder,
	 * named after the connector and the time, and returns the file.
	 */
	public static Path writeDump(Path directory, String connectorIdentifier, GitMainRepository repository,
			Map<String, String> branchNamesByCommitName) throws RepositoryException, IOException {
		// Dumps of one connector in the same millisecond get the same name, and the later one
		// overwrites the file.
		Path file = Files.createDirectories(directory)
				.resolve(connectorIdentifier + "-" + System.currentTimeMillis() + ".json");
		// The labels are copied into a sorted map. A null map fails here before anything is
		// written.
		Map<String, Object> dump = Map.of("repository", getRepositoryDump(repository), "branchNamesByCommitName",
				new TreeMap<>(branchNamesByCommitName));
		return Files.writeString(file, JsonUtils.serializeToJSONPrettyPrinted(dump));
	}
}
