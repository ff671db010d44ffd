package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.PersonIdent;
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
		try (Git git = GitTestProject.createRepository(repository)) {
			// The connector polls every second, so new commits show up within the await timeout.
			TestServer server = GitTestProject.startServer(indexLayer, directory, repository);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				RepositoryLogIndex log = indexLayer.openProjectIndex(project, RepositoryLogIndex.class, null);
				// Waiting for the feature commit's log entry, not just its descriptor, makes sure
				// its message and content are stored before they are read.
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 2
						&& commits.getCommitsForBranch("feature").size() == 1
						&& log.getEntry(commits.getCommitsForBranch("feature").getFirst()) != null);

				List<ParentedCommitDescriptor> mainCommits = commits.getCommitsForBranch("main");
				ParentedCommitDescriptor featureCommit = commits.getCommitsForBranch("feature").getFirst();
				// The feature branch forks after "Add a", so its only parent is main's first
				// commit.
				assertEquals(List.of(mainCommits.getFirst().getCommit()), featureCommit.getParentCommits());
				assertEquals("Change a", log.getEntry(featureCommit).message().trim());
				assertEquals("changed", content(project, featureCommit, "a.txt"));
				// c.txt was added on main after the fork, so the feature commit must not see it.
				assertNull(content(project, featureCommit, "c.txt"));
				assertEquals("first", content(project, mainCommits.getLast(), "a.txt"));
				assertEquals(EConnectorStatus.HEALTHY, indexLayer
						.openProjectIndex(project, ProjectConnectorStatusIndex.class, null).getStatus("code").status());

				// Each commit call sleeps past a second, so this commit is later than all earlier
				// ones.
				GitTestProject.commit(git, repository, "a.txt", "third", "Change a on main");
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 3
						&& log.getEntry(commits.getCommitsForBranch("main").getLast()) != null);
				assertEquals("third", content(project, commits.getCommitsForBranch("main").getLast(), "a.txt"));

				// Main is reset to "Add a" (feature~1), which drops "Add c" and "Change a on
				// main". After the next commit main holds two commits: "Add a" and "Rewrite main".
				git.reset().setMode(ResetType.HARD).setRef("feature~1").call();
				GitTestProject.commit(git, repository, "e.txt", "e", "Rewrite main");
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 2
						&& log.getEntry(commits.getCommitsForBranch("main").getLast()) != null);
				CommitDescriptor rewritten = commits.getCommitsForBranch("main").getLast();
				assertEquals("Rewrite main", log.getEntry(rewritten).message().trim());
				assertEquals("first", content(project, rewritten, "a.txt"));
				// c.txt came only from a dropped commit, so the rolled-back branch must not have
				// it.
				assertNull(content(project, rewritten, "c.txt"));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * A second Git connector on the default branch brings a commit dated before the feature branch leaves it: the
	 * rollback of the default branch also rolls back the feature branch, so that the analysis of both ends (rather than
	 * rolling back again and again) and the feature branch sees the new file where it leaves the default branch.
	 */
	@Test
	void rollbackBeforeForkRollsBackForkedBranch(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		Path other = directory.resolve("other");
		// Two Git connectors share one project, which startServer cannot write, so the project
		// file is written here.
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}},
				  {"type": "Git", "options": {"Repository identifier": "other", "Account": "other",
				   "Default branch name": "main", "Polling interval": "1"}}]}}"""
				.formatted(GitTestProject.JAVA_PROFILE));
		try (Git git = GitTestProject.createRepository(repository);
				Git otherGit = GitTestProject.initRepository(other)) {
			// Main's head is "Add c" and its parent is "Add a", where feature forks. getCommitTime
			// gives seconds, so it is multiplied by 1000 to get milliseconds.
			long fork = git.log().call().iterator().next().getParent(0).getCommitTime() * 1000L;
			// b.txt is dated 20 s before the fork, so main is ordered b, "Add a", "Add c", three
			// commits.
			commitAt(otherGit, other, "b.txt", fork - 20_000);
			Properties settings = new Properties();
			settings.setProperty("projects.directory", projects.toString());
			settings.setProperty("credentials.repo.uri", repository.toUri().toString());
			settings.setProperty("credentials.other.uri", other.toUri().toString());
			TestServer server = TestServer.start(indexLayer, "admin-key", settings);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 3
						&& commits.getCommitsForBranch("feature").size() == 1);

				// d.txt is dated 10 s before the fork, between b.txt and "Add a". Main must take
				// it in, giving four commits, and feature must then see it at its fork.
				commitAt(otherGit, other, "d.txt", fork - 10_000);
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 4
						&& commits.getCommitsForBranch("feature").size() == 1
						&& "d.txt".equals(content(project, commits.getCommitsForBranch("main").getLast(), "d.txt"))
						&& "d.txt".equals(content(project, commits.getCommitsForBranch("feature").getFirst(), "d.txt"))
						&& "changed".equals(content(project, commits.getCommitsForBranch("feature").getFirst(),
								"a.txt")));
				assertEquals("first", content(project, commits.getCommitsForBranch("main").getLast(), "a.txt"));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * A commit that adds a submodule beside a file is analysed with the file (the submodule is no file of it), and a
	 * file whose new text matches a content-exclude pattern is no longer analysed from that commit on.
	 */
	@Test
	void analysesSubmoduleAndExcludedContent(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = GitTestProject.initRepository(repository);
				Git submodule = GitTestProject.initRepository(repository.resolve("lib"))) {
			GitTestProject.commit(submodule, repository.resolve("lib"), "b.txt", "b", "Add b");
			// lib is a repository of its own and is staged together with a.txt, both going into
			// the next commit.
			git.add().addFilepattern("lib").call();
			GitTestProject.commit(git, repository, "a.txt", "first", "Add a and lib");
			GitTestProject.commit(git, repository, "a.txt", "GENERATED", "Generate a");
			TestServer server = GitTestProject.startServer(indexLayer, directory, repository,
					GitTestProject.JAVA_PROFILE, "\"Content exclude\": \"GENERATED\",");
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				RepositoryLogIndex log = indexLayer.openProjectIndex(project, RepositoryLogIndex.class, null);
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 2
						&& log.getEntry(commits.getCommitsForBranch("main").getLast()) != null);
				List<ParentedCommitDescriptor> mainCommits = commits.getCommitsForBranch("main");
				assertEquals("first", content(project, mainCommits.getFirst(), "a.txt"));
				// The submodule gives no file content at the commit that adds it.
				assertNull(content(project, mainCommits.getFirst(), "lib"));
				// From the commit whose text matches "GENERATED", a.txt is no longer analysed, so
				// it has no content.
				assertNull(content(project, mainCommits.getLast(), "a.txt"));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Commits the file (its name as content) with the commit time. */
	private static void commitAt(Git git, Path repository, String path, long timestamp) throws Exception {
		// The content is the path itself, so a file's content shows which file it is.
		Files.writeString(repository.resolve(path), path);
		git.add().addFilepattern(path).call();
		// Author and committer both get the timestamp, so the commit time is the given one.
		PersonIdent ident = new PersonIdent("Dev", "dev@example.com", Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
		git.commit().setMessage("Add " + path).setAuthor(ident).setCommitter(ident).call();
	}

	/**
	 * Returns null where the file is absent or excluded at that commit.
	 */
	private String content(ProjectInfo project, CommitDescriptor commit, String path) throws Exception {
		return indexLayer.openProjectIndex(project, RepositoryContentIndex.class, HistoryAccessOption.readCommit(commit))
				.getContent(path);
	}
}
