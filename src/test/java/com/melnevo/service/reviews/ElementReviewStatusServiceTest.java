package com.melnevo.service.reviews;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.ProjectInfo;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.server.TestServer;

/** The review status of a file is set and read through the started server. */
class ElementReviewStatusServiceTest {

	/** The storage of the server. */
	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * Before any upload the review feature is off (no content); an uploaded status is read at the branch head with its
	 * user, without metric rating (unknown color), and is not there at the code commit before it; one posted without a
	 * commit goes to the default branch.
	 */
	@Test
	void setsAndReadsReviewStatus(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = initRepository(repository)) {
			commit(git, repository, "src/A.java", "class A {\n}\n", "Add A");
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				// startServer creates a single project, so the first project info is demo.
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				CommitDescriptorIndex commits = CommitDescriptorIndex.open(indexLayer, project.getInternalId());
				// Waits until the first commit of main is indexed; its timestamp then addresses
				// the code commit.
				await(() -> commits.getCommitsForBranch("main").size() == 1);
				long codeCommit = commits.getCommitsForBranch("main").getFirst().getTimestamp();
				// Before any upload, the route answers 204 with no content.
				assertEquals(204, call(server, "GET", "main:HEAD", null).statusCode());

				assertEquals(204, call(server, "POST", "main:HEAD", "{\"reviewStatus\": \"REWORK\"}").statusCode());
				HttpResponse<String> answer = call(server, "GET", "main:HEAD", null);
				assertEquals(200, answer.statusCode(), answer.body());
				JsonNode status = JsonUtils.getObjectMapper().readTree(answer.body());
				// The four fields are joined so that one assertion reports all of them at once.
				assertEquals("REWORK admin UNKNOWN admin", status.get("status").asText() + " "
						+ status.get("lastChangeUser").asText() + " " + status.get("color").asText() + " "
						+ status.get("resolvedLastChangeUser").get("username").asText());
				// The status is uploaded after the code commit, so reading at that commit's
				// timestamp gives NONE.
				status = JsonUtils.getObjectMapper().readTree(call(server, "GET", "main:" + codeCommit, null).body());
				assertEquals("NONE", status.get("status").asText());

				// A status posted without a commit goes to the default branch.
				assertEquals(204, server.send("POST", "/api/projects/demo/src%2FA.java/review-status",
						"admin:admin-key", "application/json", "{\"reviewStatus\": \"REVIEWED\"}").statusCode());
				status = JsonUtils.getObjectMapper().readTree(call(server, "GET", "main:HEAD", null).body());
				assertEquals("REVIEWED", status.get("status").asText());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Calls the review status route of {@code src/A.java} (slash encoded) in the project {@code demo} as administrator. */
	private static HttpResponse<String> call(TestServer server, String method, String commit, String body)
			throws Exception {
		// The commit is a branch and a point in time, such as main:HEAD or main:<timestamp>; body
		// is null for GET.
		return server.send(method, "/api/projects/demo/src%2FA.java/review-status?t=" + commit, "admin:admin-key",
				"application/json", body);
	}
}
