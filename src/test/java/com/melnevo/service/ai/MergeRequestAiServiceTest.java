package com.melnevo.service.ai;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static com.melnevo.index.repository.git.GitTestProject.commit;
import static com.melnevo.index.repository.git.GitTestProject.initRepository;
import static com.melnevo.service.webhook.github.GitHubMergeRequestsTest.openPullRequest;
import static com.melnevo.service.webhook.github.GitHubMergeRequestsTest.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.ai.AiModelStandIn;
import com.melnevo.stubs.github.GitHubStandIn;

/**
 * The merge request AI routes answer on the changes of a GitHub pull request between two analysed branches of a
 * project, through the AI engine of the settings (the stand-in).
 */
class MergeRequestAiServiceTest {

	private static final String ROUTE = "/api/projects/demo/ai/merge-request/review";

	/**
	 * The pull request opened in start; acme/shop/8 below is one that was never opened.
	 */
	private static final String MERGE_REQUEST = "acme/shop/1";

	private final IndexLayer indexLayer = new IndexLayer();

	private AiModelStandIn standIn;

	private GitHubStandIn gitHub;

	private TestServer server;

	private Git git;

	/**
	 * Starts stand-in and server on a repository whose branch {@code feature} adds a public attribute to A.java while
	 * {@code main} adds B.java after the fork; the repository is {@code acme/shop} of the GitHub stand-in, whose pull
	 * request of {@code feature} into {@code main} the server has stored.
	 */
	@BeforeEach
	void start(@TempDir Path directory) throws Exception {
		standIn = new AiModelStandIn(0, "");
		gitHub = new GitHubStandIn(0, "42", directory.resolve("app.pem"));
		Path repository = directory.resolve("repository");
		git = initRepository(repository);
		commit(git, repository, "src/A.java", "package a;\n\npublic class A {\n}\n", "Add A");
		// Branching here makes Add A the merge base of feature and main.
		git.branchCreate().setName("feature").call();
		// Committed on main after the fork, so B.java must not appear in a diff against the merge
		// base.
		commit(git, repository, "src/B.java", "package a;\n\nclass B {\n}\n", "Add B");
		// Switches the work tree so that the next commit lands on feature only.
		git.checkout().setName("feature").call();
		commit(git, repository, "src/A.java", "package a;\n\npublic class A {\n\tpublic int x;\n}\n", "Add x");
		Properties settings = new Properties();
		settings.setProperty("ai.engine.plain.url", standIn.getUrl());
		settings.setProperty("ai.engine.plain.chat-model", "plain-chat");
		server = startServer(indexLayer, directory, gitHub, repository, settings);
		ProjectInfo project = indexLayer.openProjectIndex().getAllProjectInfos().getFirst();
		// The preview lists the findings the merge request adds, so feature must be analysed
		// before the pull request is opened.
		await(() -> !featureFindings(project).isEmpty());
		openPullRequest(indexLayer, server, gitHub, "Add x", "feature");
	}

	@AfterEach
	void stop() throws Exception {
		server.server().stopServer();
		standIn.close();
		gitHub.close();
		git.close();
	}

	/** Without a template in the project file, the default prompt is the default template. */
	@Test
	void answersDefaultPrompt() throws Exception {
		// A null body makes call send GET regardless of the method.
		HttpResponse<String> response = call("GET", "/default-prompt", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains(ProjectConfiguration.DEFAULT_AI_REVIEW_PROMPT_TEMPLATE), response.body());
	}

	/**
	 * The preview is the prompt with the merge request's diff against the merge base (B.java of main is no change)
	 * and its added finding; unknown macros, a macro without data and unknown merge requests fail.
	 */
	@Test
	void previewsPrompt() throws Exception {
		JsonNode preview = post("/prompt-preview", Map.of("mergeRequestId", MERGE_REQUEST, "prompt", "Review this."));
		assertEquals("SUCCESS", preview.path("type").asText(), preview.toString());
		String text = preview.path("result").asText();
		// Hunk -1,4 +1,5: the four lines of A on main against the five on feature.
		assertTrue(text.startsWith("Review this.\n\nChanges of the merge request (unified diff):\n--- a/src/A.java\n"
				+ "+++ b/src/A.java\n@@ -1,4 +1,5 @@\n package a;\n \n public class A {\n+\tpublic int x;\n }\n"), text);
		// A diff against main's head, not the merge base, would show B.java as deleted.
		assertFalse(text.contains("B.java"), text);
		assertTrue(text.contains("Findings the merge request adds:\n- src/A.java:4: Non-constant public attribute `x`"),
				text);

		// Only issue-title is a known macro.
		assertFailure(post("/prompt-preview", Map.of("mergeRequestId", MERGE_REQUEST, "prompt", "{{title}}")),
				"Unknown macro 'title'; known macros: issue-title.");
		// The macro is known, but the pull request links no issue, so it has no data.
		assertFailure(post("/prompt-preview", Map.of("mergeRequestId", MERGE_REQUEST, "prompt", "{{issue-title}}")),
				"No linked issue found for the merge request.");
		assertFailure(post("/prompt-preview", Map.of("mergeRequestId", "acme/shop/8", "prompt", "Review this.")),
				"The merge request acme/shop/8 is not known with its source and target branch.");
	}

	/**
	 * The review holds the engine's comments on the changed lines, is counted by the review statistics and needs a
	 * configured engine.
	 */
	@Test
	void reviewsMergeRequest() throws Exception {
		// An empty path posts to the review route itself.
		JsonNode review = post("", Map.of("engine", "plain", "mergeRequestId", MERGE_REQUEST, "prompt", "Review this."));
		assertEquals("SUCCESS", review.path("type").asText(), review.toString());
		JsonNode findings = review.at("/result/findings");
		assertEquals(1, findings.size(), review.toString());
		assertEquals("src/A.java", findings.get(0).path("uniformPath").asText());
		assertEquals(4, findings.get(0).path("line").asInt());
		assertEquals("The added line \"public int x;\" was reviewed as asked: \"Review this.…\"",
				findings.get(0).path("comment").asText());

		// The frame runs from the epoch to now, so the review just made falls on the last day.
		HttpResponse<byte[]> chart = server.callAsAdmin("GET", "/api/ai/statistics/mr-review/chart-data?start=0&end="
				+ System.currentTimeMillis() + "&project=demo", "admin-key");
		JsonNode days = new ObjectMapper().readTree(chart.body()).get("days");
		// The one new finding has not been rated yet.
		assertEquals("{\"helpful\":0,\"notHelpful\":0,\"unrated\":1}", days.get(days.size() - 1).get("findingCounts")
				.toString());
		assertEquals(1, days.get(days.size() - 1).get("reviewCount").asLong());

		// Sent through call, not post: post asserts 200, but an unknown engine gives 404.
		assertEquals(404, call("POST", "", "{\"engine\": \"other\", \"mergeRequestId\": \"" + MERGE_REQUEST
				+ "\", \"prompt\": \"Review this.\"}").statusCode());
	}

	/** Asserts that the result is a failure with the message. */
	private static void assertFailure(JsonNode result, String message) {
		assertEquals("FAILURE", result.path("type").asText(), result.toString());
		assertEquals(message, result.path("errorMessage").asText());
	}

	/** Returns the findings of src/A.java at the head of the branch feature. */
	private List<TrackedFinding> featureFindings(ProjectInfo project) throws Exception {
		List<TrackedFinding> findings = indexLayer.openProjectIndex(project, TrackedFindingsIndex.class,
				HistoryAccessOption.readHead("feature")).getFindings(List.of(UniformPath.parse("src/A.java"))).getFirst();
		return findings == null ? List.of() : findings;
	}

	/** Posts the object as JSON below the review route and returns the answer's JSON. */
	private JsonNode post(String path, Map<String, String> body) throws Exception {
		HttpResponse<String> response = call("POST", path, new ObjectMapper().writeValueAsString(body));
		// Previews and reviews report failures in the body's type with 200, so only the body tells
		// success from failure.
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readTree(response.body());
	}

	/** Calls the route below the review route as the administrator, with the JSON body unless it is null. */
	private HttpResponse<String> call(String method, String path, String json) throws Exception {
		// The method is ignored here; every caller without a body uses GET.
		if (json == null) {
			return server.send("GET", ROUTE + path, "admin:admin-key", null, null);
		}
		return server.send(method, ROUTE + path, "admin:admin-key", "application/json", json);
	}
}
