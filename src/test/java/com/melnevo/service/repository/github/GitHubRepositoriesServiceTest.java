package com.melnevo.service.repository.github;

import static com.melnevo.service.webhook.github.GitHubMergeRequestsTest.sendToGitHub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.github.GitHubStandIn;

/** The GitHub repository routes against the GitHub stand-in, through the GitHub App of the settings. */
class GitHubRepositoriesServiceTest {

	/**
	 * The installation's repositories that the user collaborates on, and a repository's languages, default branch,
	 * branches and important branches (a pull request's target, a protected branch and the main branch).
	 */
	@Test
	void readsInstallationRepositories(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = GitTestProject.createRepository(repository);
				GitHubStandIn gitHub = new GitHubStandIn(0, "42", directory.resolve("app.pem"))) {
			GitTestProject.commit(git, repository, "src/A.java", "class A { int a; }", "Add A");
			git.branchCreate().setName("release/1.0").call();
			git.branchCreate().setName("hotfix").call();
			String repositoryJson = "{\"name\": \"%s\", \"clone_url\": \"" + repository.toUri() + "\"}";
			sendToGitHub(gitHub, "POST", "orgs/acme/repos", repositoryJson.formatted("shop"));
			sendToGitHub(gitHub, "POST", "orgs/acme/repos", repositoryJson.formatted("other"));
			// Both repositories are in the installation, but only shop gets admin as collaborator,
			// which is why the listing must contain acme/shop and not acme/other.
			sendToGitHub(gitHub, "PUT", "user/installations/7/repositories/1", "");
			sendToGitHub(gitHub, "PUT", "user/installations/7/repositories/2", "");
			sendToGitHub(gitHub, "PUT", "repos/acme/shop/collaborators/admin", "");
			sendToGitHub(gitHub, "PUT", "repos/acme/shop/branches/release/1.0/protection", "{}");
			// The base hotfix is expected among the important branches, and the head feature in
			// the branch list, although this test names feature only here.
			sendToGitHub(gitHub, "POST", "repos/acme/shop/pulls", "{\"title\": \"Fix\", \"head\": \"feature\", \"base\": \"hotfix\"}");

			Properties settings = new Properties();
			settings.setProperty("github.main.app-id", "42");
			settings.setProperty("github.main.server-url", gitHub.getUrl());
			settings.setProperty("github.main.private-key-file", directory.resolve("app.pem").toString());
			// A second app on the same server, without installations, keeps the first app's repositories.
			settings.setProperty("github.other.app-id", "43");
			settings.setProperty("github.other.server-url", gitHub.getUrl());
			settings.setProperty("github.other.private-key-file", directory.resolve("app.pem").toString());
			TestServer server = TestServer.start(new IndexLayer(), "admin-key", settings);
			try {
				String repositories = get(server, "/api/github");
				assertTrue(repositories.startsWith("{\"" + gitHub.getUrl() + "\":[{") && repositories.contains("acme/shop")
						&& !repositories.contains("acme/other"), repositories);
				// Only A.java was committed, so Java takes the whole 100 percent.
				assertEquals("[{\"name\":\"Java\",\"percentage\":100.0}]",
						get(server, "/api/github/languages?repository=acme/shop"));
				assertEquals("main", get(server, "/api/github/default-branch?repository=acme/shop"));
				assertEquals("[\"feature\",\"hotfix\",\"main\",\"release/1.0\"]",
						get(server, "/api/github/branches?repository=acme/shop"));
				// The protected release/1.0 is expected with its dot regex-escaped; the literal
				// doubles the backslash for Java and again for JSON, so the decoded string is
				// release/1\.0.
				assertEquals("[\"hotfix\",\"main\",\"release/1\\\\.0\"]",
						get(server, "/api/github/important-branches?repository=acme/shop"));
				// No repository acme/none was created, so the branch route is expected to fail
				// with 500.
				assertEquals(500, server.callAsAdmin("GET", "/api/github/branches?repository=acme/none", "admin-key")
						.statusCode());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Passing the body as the assertion message puts the server's error text into the report when
	 * the status is not 200.
	 */
	private static String get(TestServer server, String path) throws Exception {
		HttpResponse<byte[]> response = server.callAsAdmin("GET", path, "admin-key");
		String body = new String(response.body(), StandardCharsets.UTF_8);
		assertEquals(200, response.statusCode(), body);
		return body;
	}
}
