package com.melnevo.index.repository.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.server.TestServer;

/** Helpers for tests that let the started server analyse a Git repository that a project file names. */
public final class GitAnalysisTestUtils {

	/** The analysis profile of the project unless a test gives one: Java without options. */
	private static final String JAVA_PROFILE = """
			{"name": "Java", "languages": ["JAVA"], "tools": []}""";

	private GitAnalysisTestUtils() {
	}

	/** Starts the server with the project {@code demo}, analysed with the Java profile. */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository) throws Exception {
		return startServer(indexLayer, directory, repository, JAVA_PROFILE);
	}

	/**
	 * Starts the server with the project {@code demo} (in a projects folder in the directory), whose default code scope
	 * is analysed with the profile (the content of a version-195 profile file) and whose Git connector {@code code}
	 * names the repository and is polled every second.
	 */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository, String profile)
			throws Exception {
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}}]}}
				""".formatted(profile));
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		return TestServer.start(indexLayer, "admin-key", settings);
	}

	/** Writes the file into the working tree and commits it; waits a second so that commits differ in time. */
	public static RevCommit commit(Git git, Path repository, String path, String content, String message)
			throws Exception {
		Path file = repository.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		git.add().addFilepattern(path).call();
		RevCommit commit = git.commit().setMessage(message).setAuthor("Dev", "dev@example.com").call();
		Thread.sleep(1100);
		return commit;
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
