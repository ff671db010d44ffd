package com.melnevo.service.webhook.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.ProjectInfo;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.github.GitHubStandIn;

/**
 * Merge requests of a GitHub connector's repository through the started server and the GitHub stand-in: the webhook,
 * the pull request event that stores the merge request, the re-vote and the recent merge requests.
 */
public class GitHubMergeRequestsTest {

	private final IndexLayer indexLayer = new IndexLayer();

	/**
	 * A webhook delivery without or with a wrong signature is refused, a ping answered, an installation event updates
	 * the installation's repositories; the pull request the stand-in opens on the analysed branch reaches the server
	 * as signed event, which stores the merge request, posts an in-progress check run and votes with the findings
	 * delta as failed check run; a re-vote votes again, and the merge request is the author's recent one. A pull
	 * request opened right on a new commit is voted on (no added findings: success) after the commit's analysis. A
	 * deleted installation reaches no repository, although its event lists them.
	 */
	@Test
	void pullRequestEventReVoteAndRecentMergeRequests(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = GitTestProject.initRepository(repository);
				GitHubStandIn gitHub = new GitHubStandIn(0, "42", directory.resolve("app.pem"))) {
			GitTestProject.commit(git, repository, "src/A.java", "package a;\n\npublic class A {\n}\n", "Add A");
			git.checkout().setCreateBranch(true).setName("feature").call();
			String head = GitTestProject.commit(git, repository, "src/A.java",
					"package a;\n\npublic class A {\n\tpublic int x;\n}\n", "Add x").name();
			TestServer server = startServer(indexLayer, directory, gitHub, repository, new Properties());
			try {
				sendToGitHub(gitHub, "POST", "orgs/acme/repos", "{\"name\": \"other\", \"clone_url\": \"" + repository.toUri() + "\"}");
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				GitTestProject.await(() -> isLive(project, "feature") && isLive(project, "main"));
				String url = server.baseUrl() + "/api/github/web-hook";
				String ping = "{\"zen\": \"Keep it simple.\"}";
				assertEquals(200, postEvent(url, "ping", ping, null));
				assertEquals(400, postEvent(url, "pull_request", "{\"action\": \"opened\"}", null));
				assertEquals(400, postEvent(url, "pull_request", "{\"action\": \"opened\"}", "sha256=00"));

				gitHub.deliverWebhooks(url, "s3cret");
				sendToGitHub(gitHub, "PUT", "user/installations/7/repositories/2", "");
				GitTestProject.await(() -> indexLayer.openGlobalIndex(GitHubInstallationIndex.class)
						.getAllRepositoryInstallations().getSecondList().contains(List.of("acme/other", "acme/shop")));
				MergeRequestIdentifier identifier = openPullRequest(indexLayer, server, gitHub, "Add x", "feature");
				assertEquals("Add x", indexLayer.openProjectIndex(project, MergeRequestIndex.class, null)
						.getMergeRequest(identifier).orElseThrow().title);
				GitTestProject.await(() -> checkRuns(gitHub, head).contains("\"status\":\"in_progress\"")
						&& checkRuns(gitHub, head).contains("\"conclusion\":\"failure\""));
				assertTrue(checkRuns(gitHub, head).contains("1 new findings, 0 findings removed"), checkRuns(gitHub, head));

				assertEquals(204, server.callAsAdmin("POST",
						"/api/projects/demo/merge-requests/re-vote/acme%2Fshop%2F1", "admin-key").statusCode());
				GitTestProject.await(() -> checkRuns(gitHub, head).split("\"conclusion\":\"failure\"").length == 3);

				HttpResponse<byte[]> recent = server.callAsAdmin("GET", "/api/recent/merge-requests", "admin-key");
				String body = new String(recent.body(), StandardCharsets.UTF_8);
				assertTrue(body.contains("\"title\":\"Add x\"") && body.contains("\"role\":\"AUTHOR\"")
						&& body.contains("\"findingCounts\":{\"added\":1,\"removed\":0}")
						&& body.contains("\"projectId\":\"demo\""), body);

				git.checkout().setCreateBranch(true).setName("fix").setStartPoint("main").call();
				Files.writeString(repository.resolve("src/B.java"), "package a;\n\nclass B {\n}\n");
				git.add().addFilepattern("src/B.java").call();
				String fix = git.commit().setMessage("Add B").setAuthor("Dev", "dev@example.com").call().name();
				openPullRequest(indexLayer, server, gitHub, "Add B", "fix");
				GitTestProject.await(() -> checkRuns(gitHub, fix).contains("\"conclusion\":\"success\""));

				String deleted = """
						{"action": "deleted", "installation": {"id": 7, "app_id": 42},
						 "repositories": [{"full_name": "acme/shop"}]}""";
				assertEquals(200, postEvent(url, "installation", deleted,
						GitHubApplicationWebHookService.generateWebhookSignature(deleted, "s3cret")));
				assertEquals(List.of(List.of()), indexLayer.openGlobalIndex(GitHubInstallationIndex.class)
						.getAllRepositoryInstallations().getSecondList());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Re-vote on all merge requests (administrator) gives each of three pull requests a new check run, although the
	 * re-vote jobs of the others wait at their heads while one votes. With both integrations switched off, it is
	 * refused.
	 */
	@Test
	void reVoteAllVotesOnEachMergeRequest(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		try (Git git = GitTestProject.initRepository(repository);
				GitHubStandIn gitHub = new GitHubStandIn(0, "42", directory.resolve("app.pem"))) {
			GitTestProject.commit(git, repository, "src/A.java", "package a;\n\npublic class A {\n}\n", "Add A");
			List<String> heads = new ArrayList<>();
			for (int i = 1; i <= 3; i++) {
				git.checkout().setCreateBranch(true).setName("f" + i).setStartPoint("main").call();
				heads.add(GitTestProject.commit(git, repository, "src/F" + i + ".java",
						"package a;\n\npublic class F" + i + " {\n\tpublic int x;\n}\n", "Add F" + i).name());
			}
			TestServer server = startServer(indexLayer, directory, gitHub, repository, new Properties());
			try {
				ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
				GitTestProject.await(() -> isLive(project, "f1") && isLive(project, "f2") && isLive(project, "f3"));
				for (int i = 1; i <= 3; i++) {
					openPullRequest(indexLayer, server, gitHub, "Add F" + i, "f" + i);
				}
				for (String head : heads) {
					GitTestProject.await(() -> checkRuns(gitHub, head).split("\"conclusion\":\"failure\"").length == 2);
				}
				assertEquals(204, server.callAsAdmin("POST", "/api/projects/demo/merge-requests/re-vote", "admin-key")
						.statusCode());
				for (String head : heads) {
					GitTestProject.await(() -> checkRuns(gitHub, head).split("\"conclusion\":\"failure\"").length == 3);
				}
				assertEquals(204, server.callAsAdmin("PUT",
						"/api/projects/demo/connectors/voting-options/FINDINGS_INTEGRATION?enable=false", "admin-key")
						.statusCode());
				assertEquals(400, server.callAsAdmin("POST", "/api/projects/demo/merge-requests/re-vote", "admin-key")
						.statusCode());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Opens the pull request of the branch into {@code main} of {@code acme/shop} by {@code admin} on the stand-in,
	 * which delivers its webhook event to the server, and waits until the project has stored it.
	 */
	public static MergeRequestIdentifier openPullRequest(IndexLayer indexLayer, TestServer server,
			GitHubStandIn gitHub, String title, String branch) throws Exception {
		gitHub.deliverWebhooks(server.baseUrl() + "/api/github/web-hook", "s3cret");
		String pullRequest = sendToGitHub(gitHub, "POST", "repos/acme/shop/pulls",
				"{\"title\": \"%s\", \"head\": \"%s\", \"base\": \"main\", \"user\": \"admin\"}".formatted(title, branch));
		MergeRequestIdentifier identifier = new MergeRequestIdentifier("acme/shop",
				new ObjectMapper().readTree(pullRequest).path("number").asLong());
		ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
		GitTestProject.await(() -> indexLayer.openProjectIndex(project, MergeRequestIndex.class, null)
				.getMergeRequest(identifier).isPresent());
		return identifier;
	}

	private boolean isLive(ProjectInfo project, String branch) throws Exception {
		AnalysisState state = indexLayer.openProjectIndex(project, BranchAnalysisStateIndex.class, null)
				.getAnalysisState(branch);
		return state != null && state.getState().isLive();
	}

	/**
	 * Adds the Git repository as {@code acme/shop} to installation 7 of the stand-in and starts the server with the
	 * stand-in's GitHub App, the further settings and the project {@code demo} (Java profile) on {@code acme/shop}.
	 */
	public static TestServer startServer(IndexLayer indexLayer, Path directory, GitHubStandIn gitHub, Path repository,
			Properties settings) throws Exception {
		sendToGitHub(gitHub, "POST", "orgs/acme/repos", "{\"name\": \"shop\", \"clone_url\": \"" + repository.toUri() + "\"}");
		sendToGitHub(gitHub, "PUT", "user/installations/7/repositories/1", "");
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "GitHub", "options": {"Repository identifier": "code",
				   "Repository name": "acme/shop", "GitHub Server URL": "%s", "Default branch name": "main",
				   "Polling interval": "1", "Enable findings integration": "true",
				   "Enable test gap integration": "false"}}]}}
				""".formatted(GitTestProject.JAVA_PROFILE, gitHub.getUrl()));
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("github.main.app-id", "42");
		settings.setProperty("github.main.server-url", gitHub.getUrl());
		settings.setProperty("github.main.private-key-file", directory.resolve("app.pem").toString());
		settings.setProperty("github.main.webhook-secret", "s3cret");
		return TestServer.start(indexLayer, "admin-key", settings);
	}

	/** Posts the webhook event with the signature (none if {@code null}) and returns the status. */
	private static int postEvent(String url, String event, String payload, String signature) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.header("X-GitHub-Event", event).header("X-GitHub-Hook-Installation-Target-ID", "42")
				.POST(HttpRequest.BodyPublishers.ofString(payload));
		if (signature != null) {
			request.header("X-Hub-Signature-256", signature);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	private static String checkRuns(GitHubStandIn gitHub, String sha) throws Exception {
		return sendToGitHub(gitHub, "GET", "repos/acme/shop/commits/" + sha + "/check-runs", "");
	}

	/** Calls the stand-in's REST API with any token and returns the answer. */
	public static String sendToGitHub(GitHubStandIn gitHub, String method, String path, String json) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(gitHub.getUrl() + "/api/v3/" + path))
				.header("Authorization", "token ghp_owner").method(method, HttpRequest.BodyPublishers.ofString(json))
				.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}
}
