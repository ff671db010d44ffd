package com.melnevo.index.repository.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.s3.S3StandIn;

/** A Git repository made with jgit and a server whose project file has a Git connector that reads it. */
public final class GitTestProject {

	/** The analysis profile of the project unless a test gives one: Java without options. */
	public static final String JAVA_PROFILE = """
			{"name": "Java", "languages": ["JAVA"], "tools": []}""";

	/**
	 * Only static helpers; no instances.
	 */
	private GitTestProject() {
	}

	/**
	 * Makes a repository with the branches {@code main} ("Add a", "Add c") and {@code feature} ("Change a", forked
	 * after "Add a"), with {@code main} checked out.
	 */
	public static Git createRepository(Path repository) throws Exception {
		Git git = initRepository(repository);
		commit(git, repository, "a.txt", "first", "Add a");
		// feature is created at "Add a", before "Add c", so it forks right after "Add a".
		git.branchCreate().setName("feature").call();
		commit(git, repository, "c.txt", "c", "Add c");
		git.checkout().setName("feature").call();
		commit(git, repository, "a.txt", "changed", "Change a");
		// main is checked out again so that later commit calls land on main.
		git.checkout().setName("main").call();
		return git;
	}

	/** Makes an empty repository in the folder, on the branch {@code main}. */
	public static Git initRepository(Path repository) throws Exception {
		// The initial branch must match the connector's "Default branch name", "main".
		return Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call();
	}

	/** Starts the server with the project {@code demo}, analysed with the Java profile. */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository) throws Exception {
		return startServer(indexLayer, directory, repository, JAVA_PROFILE, "");
	}

	/**
	 * Starts the server with the project {@code demo} (in a projects folder in the directory), whose default code scope
	 * is analysed with the profile (the content of a version-195 profile file) and whose Git connector {@code code}
	 * names the repository (account {@code repo}, default branch {@code main}, polled every second) with the further
	 * options (JSON members, each followed by a comma).
	 */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository, String profile,
			String moreOptions) throws Exception {
		return startServer(indexLayer, directory, repository, profile, moreOptions, new Properties());
	}

	/** Starts the server as {@link #startServer(IndexLayer, Path, Path, String, String)}, with further settings. */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository, String profile,
			String moreOptions, Properties moreSettings) throws Exception {
		return startServer(indexLayer, directory, repository, profile, moreOptions, moreSettings, "");
	}

	/**
	 * Starts the server as {@link #startServer(IndexLayer, Path, Path, String, String, Properties)}, with further
	 * members of the project configuration (JSON members, each followed by a comma).
	 */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, Path repository, String profile,
			String moreOptions, Properties moreSettings, String moreMembers) throws Exception {
		Path projects = Files.createDirectories(directory.resolve("projects"));
		// The placeholders are filled in order with moreMembers, profile and moreOptions. Members
		// and options are followed directly by further members, so each must be empty or end with
		// a comma.
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"], %s
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Git", "options": {%s "Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}}]}}
				""".formatted(moreMembers, profile, moreOptions));
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		// The extra settings are added last, so they can override the ones above.
		settings.putAll(moreSettings);
		// lookup in LintFindingsSynchronizerTest sends "admin:admin-key" and relies on this key.
		return TestServer.start(indexLayer, "admin-key", settings);
	}

	/**
	 * Returns the settings of the S3 stand-in as credentials {@code s3} and of the external storage backend
	 * {@code main} on its bucket {@code reports} with the upload path prefix {@code uploads}.
	 */
	public static Properties backendSettings(S3StandIn s3) {
		Properties settings = new Properties();
		settings.setProperty("credentials.s3.uri", s3.getEndpoint());
		settings.setProperty("credentials.s3.username", "access");
		settings.setProperty("credentials.s3.password", "secret");
		settings.setProperty("external-storage.backend.main.bucket", "reports");
		// "s3" names the credentials set by the three settings above.
		settings.setProperty("external-storage.backend.main.credentials", "s3");
		settings.setProperty("external-storage.backend.main.upload-path-prefix", "uploads");
		return settings;
	}

	/** Writes the file into the working tree and commits it; waits a second so that commits differ in time. */
	public static RevCommit commit(Git git, Path repository, String path, String content, String message)
			throws Exception {
		Path file = repository.resolve(path);
		// Creates parent folders for nested paths such as cmd/main.go.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		git.add().addFilepattern(path).call();
		RevCommit commit = git.commit().setMessage(message).setAuthor("Dev", "dev@example.com").call();
		// Git stores commit times in whole seconds. Waiting 1100 ms gives each commit a later
		// second, so commits never tie in time.
		Thread.sleep(1100);
		return commit;
	}

	/** Waits (at most 30 seconds) until the condition holds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Exceptions from the condition are not caught and end the wait at once.
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The analysis did not finish in time");
			}
			// The condition is polled every 50 ms.
			Thread.sleep(50);
		}
	}
}
