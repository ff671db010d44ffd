package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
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
			TestServer server = GitTestProject.startServer(indexLayer, directory, repository);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				RepositoryLogIndex log = indexLayer.openProjectIndex(project, RepositoryLogIndex.class, null);
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 2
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

				GitTestProject.commit(git, repository, "a.txt", "third", "Change a on main");
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 3
						&& log.getEntry(commits.getCommitsForBranch("main").getLast()) != null);
				assertEquals("third", content(project, commits.getCommitsForBranch("main").getLast(), "a.txt"));

				git.reset().setMode(ResetType.HARD).setRef("feature~1").call();
				GitTestProject.commit(git, repository, "e.txt", "e", "Rewrite main");
				GitTestProject.await(() -> commits.getCommitsForBranch("main").size() == 2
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

	private String content(ProjectInfo project, CommitDescriptor commit, String path) throws Exception {
		return indexLayer.openProjectIndex(project, RepositoryContentIndex.class, HistoryAccessOption.readCommit(commit))
				.getContent(path);
	}
}
