/*
 * Checks the ServiceNow export of security findings over HTTP against a TestServer started on an
 * in-memory IndexLayer. The first test writes a project configuration, a two-branch repository
 * status, tracked findings and a false-positive blacklist entry straight into the indexes, turns
 * the export option on while the server runs, and then requests an export and its single part. The
 * second test builds the same project from a project JSON file and a Git repository. Every request
 * goes through the get helper, which sends Basic credentials of the form user:key.
 */
package com.melnevo.service.servicenow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

/** Requests a ServiceNow export of a project's security findings over HTTP and reads its only part. */
class ServiceNowExportServiceTest {

	/**
	 * Export requests hit this route, and each part is fetched from this route followed by a slash
	 * and the exportId of the answer.
	 */
	private static final String ROUTE = "/api/projects/demo/service-now/export";

	/**
	 * Disabled export answers 503; enabled, the security findings of both branches (minus a false positive) come in
	 * one part that is handed out once; bob lacks permission.
	 */
	@Test
	void exportsSecurityFindingsOfAllBranches() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		ProjectInfo project = TestServer.addDemoProject(indexLayer);
		// The properties map team=A set here is what the part later reports under
		// projectInfo.properties.
		indexLayer.openProjectIndex(project, MetaIndex.class, null).setValue(new ProjectConfiguration(
				List.of(new PublicProjectId("demo")), Map.of(), List.of(), Map.of("team", "A"), null, null, null),
				ProjectConfiguration.class);
		// Listing both main and dev as branches makes the export cover findings on either branch.
		ValueIndex.<ProjectRepositoryStatus>forSerializable(indexLayer.openProjectStorageSystem(project)
				.openStore(ProjectRepositoryChangeIndex.NAME, null))
				.setValue(ProjectRepositoryChangeIndex.STATUS_KEY, new ProjectRepositoryStatus(List.of("main", "dev"), List.of()));
		CodeScopeName scope = new CodeScopeName("Default");
		// This is the only finding expected in the export; its RED color is expected back as
		// severity "Red" and its id a1 as "demo/a1".
		TrackedFinding injection = new TrackedFinding("a1", "security/sql-injection", "Security", "SQL injection",
				new ElementLocation("src/A.java"), scope, ETrafficLightColor.RED);
		TrackedFinding falsePositive = new TrackedFinding("b2", "security/xss", "Security", "XSS",
				new ElementLocation("src/A.java"), scope, null);
		// A finding outside the security category, present on main, which the single-result
		// assertion shows is left out.
		TrackedFinding naming = new TrackedFinding("c3", "Naming", "Bad name", new ElementLocation("src/A.java"));
		indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readTimestamp("main", 1000))
				.setFindings(UniformPath.parse("src/A.java"), List.of(injection, naming));
		// The same injection finding is stored on dev as well, yet the export holds it only once.
		indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readTimestamp("dev", 1000))
				.setFindings(UniformPath.parse("src/A.java"), List.of(injection, falsePositive));
		// Blacklisting b2 as a false positive on dev keeps the XSS finding out of the results.
		indexLayer.openProjectIndex(project, FindingBlacklistIndex.class, HistoryAccessOption.readTimestamp("dev", 1000))
				.setBlacklistInfo(new FindingBlacklistInfo("b2", EFindingBlacklistType.FALSE_POSITIVE, "", "admin", 1));
		TestServer.addUserBob(indexLayer);
		TestServer server = TestServer.start(indexLayer, "admin-key");
		try {
			// The option is still off at this point, so the export route answers 503 and the list
			// of exporting projects is empty.
			assertEquals(503, get(server, ROUTE, "admin:admin-key").statusCode());
			assertEquals("[]", get(server, "/api/service-now/export", "admin:admin-key").body());
			ServiceNowExportSettingsOption option = new ServiceNowExportSettingsOption();
			option.vulnerabilitiesExportEnabled = true;
			// Setting the option while the server runs is enough: the very next list request
			// already names demo.
			indexLayer.openProjectIndex(project, ProjectOptionIndex.class, null).setOption("<p>:" + ServiceNowExportSettingsOption.OPTION_ID,
					option);
			assertEquals("[\"demo\"]", get(server, "/api/service-now/export", "admin:admin-key").body());

			// This first request creates the export and answers with a header carrying projectId,
			// numberOfParts and the exportId needed for the part route.
			HttpResponse<String> requested = get(server, ROUTE, "admin:admin-key");
			assertEquals(200, requested.statusCode(), requested.body());
			JsonNode header = JsonUtils.getObjectMapper().readTree(requested.body());
			assertEquals("demo", header.get("projectId").asText());
			assertEquals(1, header.get("numberOfParts").asInt());

			String partRoute = ROUTE + "/" + header.get("exportId").asText();
			HttpResponse<String> part = get(server, partRoute, "admin:admin-key");
			assertEquals(200, part.statusCode(), part.body());
			JsonNode body = JsonUtils.getObjectMapper().readTree(part.body());
			assertEquals("demo", body.get("projectInfo").get("projectId").asText());
			assertEquals("A", body.get("projectInfo").get("properties").get("team").asText());
			// With one part, nothing remains after this one.
			assertEquals(0, body.get("remaining").asInt());
			JsonNode results = body.get("results");
			assertEquals(1, results.size(), part.body());
			assertEquals("demo/a1", results.get(0).get("id").asText());
			assertEquals("Red", results.get(0).get("severity").asText());
			assertEquals("security/sql-injection", results.get(0).get("typeId").asText());
			assertFalse(results.get(0).get("link").asText().isEmpty());

			// Fetching the same part a second time yields empty results, so a part's findings are
			// handed out only once.
			assertEquals("[]", JsonUtils.getObjectMapper().readTree(get(server, partRoute, "admin:admin-key").body())
					.get("results").toString());
			assertEquals(404, get(server, ROUTE + "/unknown", "admin:admin-key").statusCode());
			// Bob has no permission on this project in this test, hence 403.
			assertEquals(403, get(server, ROUTE, "bob:bob-key").statusCode());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running for
			// later tests.
			server.server().stopServer();
		}
	}

	/**
	 * The options of a project file enable the export and add a portfolio entry, and its group permission lets bob, a
	 * member of the group, view the project: bob sees it among the exporting projects and in the portfolio overview,
	 * and may request its export.
	 */
	@Test
	void projectFileOptionsAndPermissionsReachRoutes(@TempDir Path directory) throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		TestServer.addUserBob(indexLayer);
		// The project file below grants VIEW to the group developers, so bob gets access only
		// through this membership.
		indexLayer.openGlobalIndex(UserGroupIndex.class).addUserToGroup("developers", "bob");
		Path repository = directory.resolve("repository");
		// The Git handle is closed once the commit is made; the repository stays on disk for the
		// server to read through the repo account.
		try (Git git = GitTestProject.initRepository(repository)) {
			GitTestProject.commit(git, repository, "src/A.java", "class A {}", "Add A");
		}
		Path projects = Files.createDirectories(directory.resolve("projects"));
		// Besides its content, the file carries options that enable the export and add a portfolio
		// entry for branch main and path src, plus the group permission.
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main"}}]},
				 "options": {"service-now.export": {"vulnerabilitiesExportEnabled": true},
				   "portfolio.entry:main": {"branch": "main", "path": "src", "qualityGoal": "PRESERVE"}},
				 "permissions": {"groups": {"developers": ["VIEW"]}}}
				""".formatted(GitTestProject.JAVA_PROFILE));
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		// The connector's Account "repo" is resolved through this credentials setting to the local
		// repository.
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		TestServer server = TestServer.start(indexLayer, "admin-key", settings);
		try {
			// Bob sees demo among the exporting projects only because the file's option and group
			// permission both took effect.
			assertEquals("[\"demo\"]", get(server, "/api/service-now/export", "bob:bob-key").body());
			HttpResponse<String> requested = get(server, ROUTE, "bob:bob-key");
			assertEquals(200, requested.statusCode(), requested.body());
			assertEquals("demo", JsonUtils.getObjectMapper().readTree(requested.body()).get("projectId").asText());
			HttpResponse<String> overview = get(server, "/api/quality-reports/portfolio-overview", "bob:bob-key");
			JsonNode entry = JsonUtils.getObjectMapper().readTree(overview.body()).get(0);
			// The portfolio entry from the file appears for bob with the goal result CRITERIA_MET.
			assertEquals(List.of("demo", "main", "src", "CRITERIA_MET"), List.of(entry.get("projectId").asText(),
					entry.get("entryName").asText(), entry.get("path").asText(),
					entry.get("goalResult").get("assessment").asText()), overview.body());
		} finally {
			server.server().stopServer();
		}
	}

	/**
	 * Builds a GET with a Basic Authorization header holding the Base64 of the UTF-8 bytes of
	 * "user:key", and sends it through a new HttpClient each time.
	 */
	private static HttpResponse<String> get(TestServer server, String path, String credentials) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
