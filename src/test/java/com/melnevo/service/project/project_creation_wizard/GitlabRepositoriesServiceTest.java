package com.melnevo.service.project.project_creation_wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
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
import com.melnevo.stubs.gitlab.GitLabStandIn;

/** The GitLab repository routes against the GitLab stand-in, reached through the external credentials. */
class GitlabRepositoriesServiceTest {

	/**
	 * The projects the credentials' token reaches, their languages, access level, default branch, branches and the
	 * important branches from an open merge request's target and the usual main branches.
	 */
	@Test
	void readsProjectsThroughCredentials(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = GitTestProject.createRepository(repository);
				GitLabStandIn gitLab = new GitLabStandIn(0)) {
			// The expected language shares follow from the file sizes: A.java has 18 characters
			// and b.py 5, so Java takes 18 of 23, 78.26 percent, and Python 5 of 23, 21.74
			// percent.
			GitTestProject.commit(git, repository, "src/A.java", "class A { int a; }", "Add A");
			GitTestProject.commit(git, repository, "b.py", "b = 1", "Add b");
			git.branchCreate().setName("release/1.0").call();
			git.branchCreate().setName("release/2.0").call();
			postToGitLab(gitLab, "projects", "{\"name\": \"shop\", \"import_url\": \"" + repository.toUri() + "\"}");
			// Both targets start with release/, and the important-branches route is expected to
			// merge them into the single pattern release/.* beside main.
			postToGitLab(gitLab, "projects/1/merge_requests",
					"{\"title\": \"Fix\", \"source_branch\": \"feature\", \"target_branch\": \"release/1.0\"}");
			postToGitLab(gitLab, "projects/1/merge_requests",
					"{\"title\": \"Fix too\", \"source_branch\": \"feature\", \"target_branch\": \"release/2.0\"}");

			Properties settings = new Properties();
			settings.setProperty("credentials.gitlab.uri", gitLab.getUrl());
			settings.setProperty("credentials.gitlab.username", "alice");
			settings.setProperty("credentials.gitlab.password", "alice-token");
			TestServer server = TestServer.start(new IndexLayer(), "admin-key", settings);
			try {
				String route = "/api/projects/gitlab/gitlab";
				String projects = get(server, route);
				assertTrue(projects.contains("\"id\":1,\"name\":\"shop\",\"path_with_namespace\":\"alice-token/shop\""), projects);
				assertEquals("[{\"name\":\"Java\",\"percentage\":78.26},{\"name\":\"Python\",\"percentage\":21.74}]",
						get(server, route + "/languages?repoId=1"));
				// Unlike the other routes, the access level is requested by the URL-encoded path
				// alice-token/shop from the project list, not by id 1.
				assertEquals("50", get(server, route + "/access-level?repoId=alice-token%2Fshop"));
				assertEquals("main", get(server, route + "/default-branch?repoId=1"));
				// feature is expected in the sorted list, although this test names it only as the
				// merge requests' source branch.
				assertEquals("[\"feature\",\"main\",\"release/1.0\",\"release/2.0\"]",
						get(server, route + "/branches?repoId=1"));
				assertEquals("[\"main\",\"release/.*\"]", get(server, route + "/important-branches?repoId=1"));
				// Only one project was created, so id 2 is unknown and a 500 is expected rather
				// than a 404.
				assertEquals(500, server.callAsAdmin("GET", route + "/default-branch?repoId=2", "admin-key").statusCode());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * The answer is discarded unchecked, so a failed setup call shows up only in the later
	 * assertions.
	 */
	private static void postToGitLab(GitLabStandIn gitLab, String path, String json) throws Exception {
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(gitLab.getUrl() + "/api/v4/" + path))
				.header("PRIVATE-TOKEN", "alice-token").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.discarding());
	}

	private static String get(TestServer server, String path) throws Exception {
		HttpResponse<byte[]> response = server.callAsAdmin("GET", path, "admin-key");
		String body = new String(response.body(), StandardCharsets.UTF_8);
		assertEquals(200, response.statusCode(), body);
		return body;
	}
}
