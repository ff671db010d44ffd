package com.melnevo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.conqat.engine.index.shared.ProjectInfo;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.IndexLayer;

/** Starts the server as {@link ServerMain} does and calls a route over HTTP. */
class ServerMainTest {

	/**
	 * Used by the permission tests, which need the project demo to exist so that 403 and 401 are
	 * not confused with 404.
	 */
	private static final String ROUTE = "/api/projects/demo/pre-commit/debug/requests";

	private static TestServer server;

	/** The storage of the server. */
	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	/**
	 * Starts the server on a free port, with a user without permissions and the project files of a folder: the
	 * project {@code demo} with a portfolio entry, a malformed file, a project with a public id that {@code demo}
	 * already has, one whose connector names credentials that the settings do not have and one with a portfolio entry
	 * whose path is invalid.
	 */
	@BeforeAll
	static void startServer(@TempDir Path projectsDirectory) throws Exception {
		// Only this file may yield a project. Each later file carries exactly one fault and must
		// be skipped without stopping the rest.
		Files.writeString(projectsDirectory.resolve("a-demo.json"), withPortfolioEntry(projectFile("\"demo\"", "repo"),
				"src"));
		// Truncated JSON, so parsing fails.
		Files.writeString(projectsDirectory.resolve("b-malformed.json"), "{\"version\": ");
		// The second public id is the one a-demo already holds.
		Files.writeString(projectsDirectory.resolve("c-taken.json"), projectFile("\"other\", \"demo\"", "repo"));
		// This account has no credentials setting, unlike "repo" below.
		Files.writeString(projectsDirectory.resolve("d-no-account.json"), projectFile("\"other\"", "unknown"));
		// A path that leaves the project root.
		Files.writeString(projectsDirectory.resolve("e-invalid-option.json"),
				withPortfolioEntry(projectFile("\"other\"", "repo"), "../outside"));
		// Bob is authenticated but has no permissions, so his calls give 403 rather than 401.
		TestServer.addUserBob(INDEX_LAYER);
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projectsDirectory.toString());
		// Credentials of the account "repo" that the valid connectors name.
		settings.setProperty("credentials.repo.uri", projectsDirectory.resolve("repository").toString());
		server = TestServer.start(INDEX_LAYER, "admin-key", settings);
	}

	/**
	 * Returns a project file of version 43 (before code scopes) with the public ids and a Git connector whose default
	 * branch is {@code main} and whose account has the name.
	 */
	private static String projectFile(String publicIds, String account) {
		// Version 43 has no code scopes, so loading must migrate the connector and add the Code
		// scope option; the first test checks that.
		return """
				{"version": "PROJECT_CONFIGURATION_VERSION_43", "content": {"publicIds": [%s],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": {"name": "Java",
				   "languages": ["JAVA"], "tools": []}}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code",
				   "Default branch name": "main", "Account": "%s"}}]}}
				""".formatted(publicIds, account);
	}

	/** Returns the project file with the option of a portfolio entry of the path. */
	private static String withPortfolioEntry(String projectFile, String path) {
		// The text "}]}}" occurs only where connectors and content close, so the options land as a
		// member of content, after the connectors.
		return projectFile.replace("}]}}", "}]}, \"options\": {\"portfolio.entry:main\": {\"path\": \"" + path + "\"}}}");
	}

	/**
	 * Only the project of the valid file with free public ids and valid options is created, with its default branch,
	 * its connector migrated to the current version (which gives it the default code scope) and its portfolio entry.
	 */
	@Test
	void projectFilesCreateProjects() throws Exception {
		List<ProjectInfo> projects = INDEX_LAYER.openProjectIndex().getAllProjectInfos();
		// Exactly one project: every faulty file was skipped.
		assertEquals(List.of("demo"), projects.stream().map(project -> project.getPrimaryPublicId().toString()).toList());
		assertEquals("main", projects.getFirst().getDefaultBranch());
		assertEquals(CodeScopeAware.DEFAULT_CODE_SCOPE.toString(), ProjectConfigurationUtils
				.getProjectConfiguration(projects.getFirst().getInternalId(), INDEX_LAYER).getConnectors().getFirst()
				.getOptionValue("Code scope"));
		// All three faulty files use the id "other", so a 404 shows that none of them created a
		// project.
		assertEquals(404, get("/api/projects/other/pre-commit/debug/requests", "admin:admin-key").statusCode());
		HttpResponse<String> portfolio = get("/api/quality-reports/portfolio-overview", "admin:admin-key");
		assertEquals(200, portfolio.statusCode(), portfolio.body());
		// The portfolio entry's path is taken from the project file's options.
		assertTrue(portfolio.body().contains("\"path\":\"src\""), portfolio.body());
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.server().stopServer();
	}

	/**
	 * The administrator is answered, also on a versioned path of a public route (no methods: no content), where a
	 * version not released is served as the closest older one; a user without the permission is refused.
	 */
	@Test
	void routeAnswersAdministratorAndRefusesUserWithoutPermission() throws Exception {
		assertEquals(200, get(ROUTE, "admin:admin-key").statusCode());
		// 204 because the route has no content to give.
		assertEquals(204, get("/api/v2026.6/projects/demo/test-gaps/percentage", "admin:admin-key").statusCode());
		// This version is not released; it is served as the closest older one, so the answer
		// matches the line above.
		assertEquals(204, get("/api/v2027.1/projects/demo/test-gaps/percentage", "admin:admin-key").statusCode());
		assertEquals(403, get(ROUTE, "bob:bob-key").statusCode());
		// An unknown project gives 404 even for the administrator.
		assertEquals(404, get("/api/projects/unknown/pre-commit/debug/requests", "admin:admin-key").statusCode());
	}

	/** Without credentials, or with a wrong access key, the route is refused. */
	@Test
	void routeRefusesCallWithoutValidCredentials() throws Exception {
		// No Authorization header is sent at all.
		assertEquals(401, get(ROUTE, null).statusCode());
		assertEquals(401, get(ROUTE, "admin:wrong-key").statusCode());
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		return server.send("GET", path, credentials, null, null);
	}
}
