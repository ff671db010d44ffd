package com.melnevo.index.repository.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.server.TestServer;

/** A Git repository made with jgit and a server whose project file has a Git connector that reads it. */
public final class GitTestProject {

	private GitTestProject() {
	}

	/**
	 * Makes a repository with the branches {@code main} ("Add a", "Add c") and {@code feature} ("Change a", forked
	 * after "Add a"), with {@code main} checked out.
	 */
	public static Git createRepository(Path repository) throws Exception {
		Git git = Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call();
		commit(git, repository, "a.txt", "first", "Add a");
		git.branchCreate().setName("feature").call();
		commit(git, repository, "c.txt", "c", "Add c");
		git.checkout().setName("feature").call();
		commit(git, repository, "a.txt", "changed", "Change a");
		git.checkout().setName("main").call();
		return git;
	}

	/**
	 * Starts the server with the project {@code demo} of a project file: a Git connector {@code code} on the
	 * repository (account {@code repo}, default branch {@code main}, polled every second) with the further options
	 * (JSON members, each followed by a comma).
	 */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository, String moreOptions)
			throws Exception {
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195",
				   "content": {"name": "Java", "languages": ["JAVA"], "tools": []}}},
				 "connectors": [{"type": "Git", "options": {%s "Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}}]}}
				""".formatted(moreOptions));
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		return TestServer.start(indexLayer, "admin-key", settings);
	}

	/** Commits the file with the content; then waits, so that the next commit has a later commit time. */
	public static void commit(Git git, Path repository, String path, String content, String message)
			throws Exception {
		Files.writeString(repository.resolve(path), content);
		git.add().addFilepattern(path).call();
		git.commit().setMessage(message).setAuthor("Dev", "dev@example.com").call();
		Thread.sleep(1100);
	}

	/** Waits (at most 30 seconds) until the condition holds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The analysis did not finish in time");
			}
			Thread.sleep(50);
		}
	}
}
