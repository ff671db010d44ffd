/*
 * Each test commits `src/A.java` with a public attribute x to a fresh Git repository and calls the
 * demo project's routes as admin. Without a licence, an upload through the route is answered with
 * a licence error. The second test gets past that by writing a staging commit straight into
 * PreCommitUploadStagingIndex and scheduling its retriever. Before that, it flags the x finding as
 * tolerated and waits for the second main commit, so the staging commit's parent carries the flag.
 * It then polls by token until the analysis answers, and deletes the pre-commit branch.
 */
package com.melnevo.service.precommit;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

/** Pre-commit analysis through the started server on a project analysing a Git repository. */
class PreCommit3ServiceTest {

	/** A Java class with a public attribute. */
	private static final String JAVA = "package a;\n\npublic class A {\n\tpublic int x;\n}\n";

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/** Without a licence, an upload is refused with the licence error and no token. */
	@Test
	void refusesUploadWithoutLicence(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", JAVA, "Add A");
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				// The body maps each path to its new content; here x is renamed to y.
				HttpResponse<String> answer = call(server, "PUT", "pre-commit3?repository-parent-branch=main",
						"{\"src/A.java\": \"package a;\\n\\npublic class A {\\n\\tpublic int y;\\n}\\n\"}");
				// The refusal comes back as status 200, with the error only in the body.
				assertEquals(200, answer.statusCode(), answer.body());
				assertTrue(answer.body().contains("LICENSE_VIOLATION"), answer.body());
				assertTrue(answer.body().contains("No valid license is installed"), answer.body());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Behind the licence check: a staging commit that changes a file (written as an accepted upload writes it) is
	 * analysed on the pre-commit branch; the poll answers with the findings of the file without the one flagged on
	 * the repository's branch. Cleared, the branch is gone for the poll.
	 */
	@Test
	void analysesStagingCommitAndPollsFindings(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", JAVA, "Add A");
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				// `findings` returns null until the analysis has stored results for the file, so
				// both the commit and its findings are awaited.
				await(() -> !commits.getCommitsForBranch("main").isEmpty() && findings(project,
						commits.getCommitsForBranch("main").getLast().getCommit()) != null);
				// The id of the file's first finding, which the poll below must no longer report
				// because it is about `x`.
				String xId = findings(project, commits.getCommitsForBranch("main").getLast().getCommit()).getFirst()
						.getId();
				// Flags the finding as tolerated on main's head with a rationale.
				assertEquals(204, call(server, "PUT", "findings/flagged?t=main:HEAD&operation=ADD&type=TOLERATION",
						"{\"findingIds\": [\"" + xId + "\"], \"blacklistInfo\": {\"rationale\": \"known\"}}")
						.statusCode());
				// Flagging adds a second entry to main. Waiting for it makes the head below
				// include the toleration.
				await(() -> commits.getCommitsForBranch("main").size() == 2);
				CommitDescriptor head = commits.getCommitsForBranch("main").getLast().getCommit();

				// The branch name is derived from admin and main in the way the routes below find
				// admin's pre-commit branch. The new content keeps x and adds y, so only y is new.
				PreCommitUploadCommit upload = new PreCommitUploadCommit(
						PreCommitUtils.createPrecommitBranchNameForBranchName("admin", "main"), head, new PairList<>(),
						PairList.zip(List.of("src/A.java"),
								List.of("package a;\n\npublic class A {\n\tpublic int x;\n\tpublic int y;\n}\n")),
						Set.of(), Set.of());
				// Writes the staging commit on its branch at its own timestamp, as an accepted
				// upload would.
				indexLayer.openProjectIndex(project, PreCommitUploadStagingIndex.class, HistoryAccessOption
						.readHeadWriteTimestamp(upload.getCommit().getBranchName(), upload.getTimestamp()))
						.setCommitInfo(upload);
				// Schedules the retriever so the staged commit is analysed without an upload
				// through the route.
				ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer,
						project.getInternalId(), PreCommitUploadChangeRetriever.class);

				// The poll token is the Base64 of the commit's service call format.
				String token = Base64.getEncoder()
						.encodeToString(upload.getCommit().toServiceCallFormat().getBytes(StandardCharsets.UTF_8));
				// A one-element array lets the lambda keep the last answer for the assertions
				// after `await`.
				String[] answer = new String[1];
				await(() -> {
					answer[0] = call(server, "GET", "pre-commit3/" + token, "").body();
					// While the analysis is pending the answer still contains the token, so
					// polling stops once it is gone.
					return !answer[0].contains(token);
				});
				// y is reported, while the tolerated finding on x is left out.
				assertTrue(answer[0].contains("Non-constant public attribute `y`"), answer[0]);
				assertFalse(answer[0].contains("`x`"), answer[0]);

				// Clears admin's pre-commit branch for main. The next poll with the same token
				// reports PRECOMMIT_BRANCH_MISSING.
				assertEquals(204, call(server, "DELETE", "pre-commit3?repository-parent-branch=main", "").statusCode());
				assertTrue(call(server, "GET", "pre-commit3/" + token, "").body().contains("PRECOMMIT_BRANCH_MISSING"));
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Returns the findings of {@code src/A.java} at the commit, {@code null} if it has none. */
	private List<TrackedFinding> findings(ProjectInfo project, CommitDescriptor commit) throws Exception {
		// Asks for one path only, so the first list is that file's findings, or null before the
		// analysis stored any.
		return indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readCommit(commit))
				.getFindings(List.of(UniformPath.parse("src/A.java"))).getFirst();
	}

	/** Calls the route of the project {@code demo} as administrator. */
	private static HttpResponse<String> call(TestServer server, String method, String route, String body)
			throws Exception {
		// Every route is relative to the demo project and sent as JSON with the admin key.
		return server.send(method, "/api/projects/demo/" + route, "admin:admin-key", "application/json", body);
	}
}
