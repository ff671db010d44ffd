package com.melnevo.service.software_composition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.conqat.engine.commons.util.JsonUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.xray.XrayStandIn;

/**
 * The software composition routes of the project {@code demo}, whose Git connector reads a repository and whose JFrog
 * Xray connector (account {@code xray}, deletion of rules on Xray enabled) reads the Xray stand-in every second: the
 * build {@code app} in version 1 (built from the first commit of {@code main}) and 2 (from its head), and the build
 * {@code tool}.
 */
class SoftwareCompositionServiceTest {

	/** The route prefix. */
	static final String ROUTE = "/api/projects/demo/software-composition/";

	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	private static XrayStandIn xray;

	private static TestServer server;

	private static String headRevision;

	@BeforeAll
	static void start(@TempDir Path directory) throws Exception {
		// true enables deletion of rules on Xray, and no members are added to the project file.
		xray = startXray(directory, INDEX_LAYER, true, "");
		server = startedServer;
		// Index 1 is the head of main, as ordered by startXray.
		headRevision = revisions.get(1);
	}

	@AfterAll
	static void stop() throws Exception {
		server.server().stopServer();
		xray.close();
	}

	/** The server started last by {@link #startXray}. */
	static TestServer startedServer;

	/** The revisions of the first commit and the head of {@code main}. */
	static List<String> revisions;

	/**
	 * Makes the repository, starts the Xray stand-in over it and the server with the project (with the further members
	 * of its project file next to its content, each preceded by a comma) and the settings, and waits until both builds
	 * and the code are read.
	 */
	static XrayStandIn startXray(Path directory, IndexLayer indexLayer, boolean ruleDeletion, String fileMembers,
			String... settings)
			throws Exception {
		Path repository = directory.resolve("repository");
		// Reset on every call, since the list is static and shared between test classes.
		revisions = new ArrayList<>();
		try (Git git = GitTestProject.createRepository(repository)) {
			// git log lists the newest commit first; addFirst reverses that, so index 0 is the
			// first commit and index 1 is the next one.
			git.log().call().forEach(commit -> revisions.addFirst(commit.getName()));
		}
		// app 1 is built from the first commit and app 2 from the head; tool has no revision.
		// XRAY-1 affects only app 1 (log 1.0), XRAY-3 only app 2 (log 1.1), and XRAY-2 every build
		// (json 2.0).
		XrayStandIn standIn = new XrayStandIn(0, "token", JsonUtils.getObjectMapper().readTree("""
				{"builds": [
				  {"name": "app", "number": "1", "started": "2026-12-01T10:00:00.000+0000", "revisions": ["%s"],
				   "dependencies": ["org.lib:log:1.0", "org.lib:json:2.0"]},
				  {"name": "app", "number": "2", "started": "2026-12-02T10:00:00.000+0000", "revisions": ["%s"],
				   "dependencies": ["org.lib:log:1.1", "org.lib:json:2.0"]},
				  {"name": "tool", "number": "7", "started": "2026-12-01T12:00:00.000+0000", "revisions": [],
				   "dependencies": ["org.lib:json:2.0"]}],
				 "issues": [
				  {"issue_id": "XRAY-1", "type": "security", "severity": "High", "description": "Log injection",
				   "components": ["org.lib:log:1.0"]},
				  {"issue_id": "XRAY-2", "type": "security", "severity": "Critical", "description": "Remote code",
				   "components": ["org.lib:json:2.0"]},
				  {"issue_id": "XRAY-3", "type": "license", "severity": "Medium", "description": "GPL",
				   "components": ["org.lib:log:1.1"]}]}
				""".formatted(revisions.get(0), revisions.get(1))));
		Path projects = Files.createDirectories(directory.resolve("projects"));
		// The first placeholder is the deletion flag; the second adds members just before the
		// file's closing brace, which is why they start with a comma.
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"], "profiles": {},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}},
				  {"type": "JFrog Xray", "options": {"Account": "xray", "Polling interval": "1",
				   "Enable Deletion of Imported Exclusion Rules": "%s"}}]}%s}
				""".formatted(ruleDeletion, fileMembers));
		Properties properties = new Properties();
		properties.setProperty("projects.directory", projects.toString());
		// The connectors' Accounts repo and xray are resolved through the credentials.<account>
		// settings.
		properties.setProperty("credentials.repo.uri", repository.toUri().toString());
		properties.setProperty("credentials.xray.uri", standIn.getUrl());
		properties.setProperty("credentials.xray.password", "token");
		// Settings come as key-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		startedServer = TestServer.start(indexLayer, "admin-key", properties);
		// get goes through startedServer, which is assigned above; waits until the two build
		// names, app and tool, are listed and app 2 is linked to the head commit.
		GitTestProject.await(() -> get("builds").size() == 2 && get("builds/app/2/commit").path("logEntries").size() == 1);
		return standIn;
	}

	/** Builds, their versions with their details, SBOM and commits are read from Xray; deleted builds are gone. */
	@Test
	void buildsAndVersions() throws Exception {
		JsonNode app = get("builds").get(0);
		// app's latest version is 2, and it has 2 versions.
		assertEquals("app 2 2", app.path("name").asText() + " " + app.path("latestVersion").asText() + " "
				+ app.path("versionCount").asInt());
		// Versions are listed newest first.
		assertEquals(List.of("2", "1"), get("builds/app").findValuesAsText("version"));
		JsonNode details = get("builds/app/1");
		// app 1 contains log 1.0 and json 2.0, so it has XRAY-1 and XRAY-2.
		assertEquals(List.of("XRAY-1|org.lib:log:1.0", "XRAY-2|org.lib:json:2.0"),
				details.path("violations").findValuesAsText("id"));
		assertEquals(2, details.path("sbomComponentCount").asInt());
		// SBOM names carry no version.
		assertEquals(List.of("org.lib:log", "org.lib:json"), get("builds/app/2/sbom").findValuesAsText("name"));
		assertEquals(headRevision, get("builds/app/2/commit").path("rawCommitHashes").get(0).asText());
		assertTrue(call("GET", "builds-for-revisions?revision=" + headRevision, null).body().contains("\"2\""));
		assertEquals("app", get("sbom").get(0).path("build").path("name").asText());
		assertEquals(404, call("GET", "builds/app/9", null).statusCode());

		// Deleting tool leaves only app among the builds.
		assertEquals(204, call("DELETE", "builds/tool", null).statusCode());
		assertEquals(List.of("app"), get("builds").findValuesAsText("name"));
	}

	/** The violations of the builds of the head of {@code main} are those of the build made from it. */
	@Test
	void violationsOfCommit() throws Exception {
		// Only app 2 was built from the head of main.
		JsonNode results = get("violations?t=main:HEAD");
		assertEquals(1, results.size());
		assertEquals("2", results.get(0).path("build").path("version").asText());
		assertEquals(List.of("XRAY-2|org.lib:json:2.0", "XRAY-3|org.lib:log:1.1"),
				results.get(0).path("violations").findValuesAsText("id"));
		assertEquals("true", call("GET", "has-content", null).body());
	}

	/**
	 * Ignoring a violation creates the rule on Xray, hides the violation and lists it as ignored, also after later
	 * synchronizations (Xray leaves it out); deleting the rule deletes it on Xray too.
	 */
	@Test
	void ignoreRuleIsCreatedAndDeletedOnXray() throws Exception {
		HttpResponse<String> created = call("POST", "violations/ignore",
				"{\"notes\": \"Not reachable\", \"vulnerabilities\": [\"XRAY-3\"], \"tsAccountIdentifier\": \"xray\"}");
		// Creating the rule answers [].
		assertEquals("[]", created.body());
		assertEquals(1, xray.getIgnoreRules().size());
		JsonNode rule = get("ignore-rules").get(0);
		assertEquals(xray.getIgnoreRules().keySet().iterator().next(), rule.path("xrayRuleId").asText());
		assertEquals(List.of("XRAY-2|org.lib:json:2.0"), get("violations").get(0).path("violations").findValuesAsText("id"));
		assertEquals("XRAY-3|org.lib:log:1.1", get("violations/ignored").get(0).path("violation").path("id").asText());
		// Three seconds span several one-second polls of Xray, which leaves the ignored violation
		// out each time.
		Thread.sleep(3_000);
		assertEquals("XRAY-3|org.lib:log:1.1", get("violations/ignored").get(0).path("violation").path("id").asText());
		assertEquals(List.of("XRAY-2|org.lib:json:2.0", "XRAY-3|org.lib:log:1.1"),
				get("violations?include-ignored=true").get(0).path("violations").findValuesAsText("id"));
		assertEquals(List.of("XRAY-3|org.lib:log:1.1"),
				get("violations/for-ignore-rule/" + rule.path("id").asText()).findValuesAsText("id"));

		// With deletion enabled, deleting the rule removes it on Xray as well.
		assertEquals(204, call("DELETE", "ignore-rules/" + rule.path("id").asText(), null).statusCode());
		assertTrue(xray.getIgnoreRules().isEmpty());
		assertEquals(0, get("ignore-rules").size());
	}

	/** Returns the JSON answer of the GET route below the route prefix. */
	static JsonNode get(String path) throws Exception {
		HttpResponse<String> response = call("GET", path, null);
		assertEquals(200, response.statusCode(), response.body());
		return JsonUtils.getObjectMapper().readTree(response.body());
	}

	/** Calls the route below the route prefix as administrator, with the JSON body if not {@code null}. */
	static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return call(method, path, body, "admin", "admin-key");
	}

	/** Calls the route below the route prefix as the user, with the JSON body if not {@code null}. */
	static HttpResponse<String> call(String method, String path, String body, String user, String key)
			throws Exception {
		// user:key is sent as the credentials, and the path is appended to ROUTE.
		return startedServer.send(method, ROUTE + path, user + ":" + key, "application/json", body);
	}
}
