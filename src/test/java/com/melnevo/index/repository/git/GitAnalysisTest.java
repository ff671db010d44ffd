package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.server.TestServer;

/** Analyses a Git repository that a project file names, from the start of the server. */
class GitAnalysisTest {

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * The commits of both branches are analysed in order with their files, the feature branch starting where it leaves
	 * the default branch; a new commit is picked up at the next poll, and a rewritten branch is rolled back to where it
	 * still matches the repository.
	 */
	@Test
	void analysesBranchesAndNewCommits(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call()) {
			RevCommit first = commit(git, repository, "a.txt", "first", "Add a");
			git.branchCreate().setName("feature").call();
			commit(git, repository, "c.txt", "c", "Add c");
			git.checkout().setName("feature").call();
			commit(git, repository, "a.txt", "changed", "Change a");
			git.checkout().setName("main").call();

			TestServer server = startServer(directory, repository);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				RepositoryLogIndex log = indexLayer.openProjectIndex(project, RepositoryLogIndex.class, null);
				await(() -> commits.getCommitsForBranch("main").size() == 2
						&& commits.getCommitsForBranch("feature").size() == 1
						&& log.getEntry(commits.getCommitsForBranch("feature").getFirst()) != null);

				List<ParentedCommitDescriptor> mainCommits = commits.getCommitsForBranch("main");
				ParentedCommitDescriptor featureCommit = commits.getCommitsForBranch("feature").getFirst();
				assertEquals(List.of(mainCommits.getFirst().getCommit()), featureCommit.getParentCommits());
				assertEquals("Change a", log.getEntry(featureCommit).message().trim());
				assertEquals("changed", content(project, featureCommit, "a.txt"));
				assertNull(content(project, featureCommit, "c.txt"));
				assertEquals("first", content(project, mainCommits.getLast(), "a.txt"));
				assertEquals(EConnectorStatus.HEALTHY, indexLayer
						.openProjectIndex(project, ProjectConnectorStatusIndex.class, null).getStatus("code").status());

				commit(git, repository, "a.txt", "third", "Change a on main");
				await(() -> commits.getCommitsForBranch("main").size() == 3
						&& log.getEntry(commits.getCommitsForBranch("main").getLast()) != null);
				assertEquals("third", content(project, commits.getCommitsForBranch("main").getLast(), "a.txt"));

				git.reset().setMode(ResetType.HARD).setRef(first.name()).call();
				commit(git, repository, "e.txt", "e", "Rewrite main");
				await(() -> commits.getCommitsForBranch("main").size() == 2
						&& log.getEntry(commits.getCommitsForBranch("main").getLast()) != null);
				CommitDescriptor rewritten = commits.getCommitsForBranch("main").getLast();
				assertEquals("Rewrite main", log.getEntry(rewritten).message().trim());
				assertEquals("first", content(project, rewritten, "a.txt"));
				assertNull(content(project, rewritten, "c.txt"));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Starts the server with a project file whose Git connector names the repository and is polled every second. */
	private TestServer startServer(Path directory, Path repository) throws Exception {
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195",
				   "content": {"name": "Java", "languages": ["JAVA"], "tools": []}}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}}]}}
				""");
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		return TestServer.start(indexLayer, "admin-key", settings);
	}

	private String content(ProjectInfo project, CommitDescriptor commit, String path) throws Exception {
		return indexLayer.openProjectIndex(project, RepositoryContentIndex.class, HistoryAccessOption.readCommit(commit))
				.getContent(path);
	}

	private static RevCommit commit(Git git, Path repository, String path, String content, String message)
			throws Exception {
		Files.writeString(repository.resolve(path), content);
		git.add().addFilepattern(path).call();
		RevCommit commit = git.commit().setMessage(message).setAuthor("Dev", "dev@example.com").call();
		Thread.sleep(1100);
		return commit;
	}

	/** Waits (at most 30 seconds) until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The analysis did not finish in time");
			}
			Thread.sleep(50);
		}
	}
}
