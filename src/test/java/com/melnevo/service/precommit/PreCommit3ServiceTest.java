package com.melnevo.service.precommit;

import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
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
		try (Git git = Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call()) {
			commit(git, repository, "src/A.java", JAVA, "Add A");
			TestServer server = startServer(indexLayer, directory, repository);
			try {
				HttpResponse<String> answer = call(server, "PUT", "pre-commit3?repository-parent-branch=main",
						"{\"src/A.java\": \"package a;\\n\\npublic class A {\\n\\tpublic int y;\\n}\\n\"}");
				assertEquals(200, answer.statusCode(), answer.body());
				assertTrue(answer.body().contains("LICENSE_VIOLATION"), answer.body());
				assertTrue(answer.body().contains("No valid license is installed"), answer.body());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/** Calls the route of the project {@code demo} as administrator. */
	private static HttpResponse<String> call(TestServer server, String method, String route, String body)
			throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest
				.newBuilder(URI.create(server.baseUrl() + "/api/projects/demo/" + route))
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString("admin:admin-key".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString());
	}
}
