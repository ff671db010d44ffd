/*
 * Fills the storage before the server starts: a project demo, the user bob, a configuration with
 * code scope Default, a portfolio entry option on `src` with goal PRESERVE, and tracked findings
 * at timestamps 1000 and 2000 on main. Over HTTP, the test then adds, selects, lists and deletes
 * manual assessments of that entry. It reads the overview between `main:1000` and `main:2000`, and
 * checks that bob is refused. Worked counts: a1 exists at both times and b2 only at 2000, both
 * under `src`. c3 lies under `test`, so the end count is 2 and the added count is 1, which breaks
 * PRESERVE.
 */
package com.melnevo.service.portfolio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.portfolio.EQualityGoal;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

/** Reads the portfolio overview of a project with an entry option over HTTP and manages its manual assessments. */
class PortfolioOverviewServiceTest {

	/**
	 * The manual assessment routes hang below this path as `/manuals/<project>/<entry id>`.
	 */
	private static final String ROUTE = "/api/quality-reports/portfolio-overview";

	/** One finding is added under the entry's path, so PRESERVE fails; bob sees no project and may not assess. */
	@Test
	void assessesEntryAndKeepsManualAssessments() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		// The public id demo is the id used in the manuals route and returned as `projectId`.
		ProjectInfo project = new ProjectInfo(new InternalProjectId(UUID.randomUUID().toString()),
				List.of(new PublicProjectId("demo")), "Demo", "main", null, false, false);
		indexLayer.openProjectIndex().updateProjectInfo(project);
		// Bob gets no rights on demo here, which the 403 answers and the empty overview at the end
		// rely on.
		TestServer.addUserBob(indexLayer);
		// The scope name Default must match the end of the option key below and comes back as
		// `entryName`. The profile name comes back as `analysisProfile`.
		indexLayer.openProjectIndex(project, MetaIndex.class, null).setValue(new ProjectConfiguration(
				List.of(new PublicProjectId("demo")),
				Map.of(new CodeScopeName("Default"), new AnalysisProfile("Java profile", Set.of(), Set.of())), List.of(),
				Map.of(), null, Set.of(), null), ProjectConfiguration.class);
		PortfolioEntryOption entry = new PortfolioEntryOption();
		entry.path = "src";
		entry.qualityGoal = EQualityGoal.PRESERVE;
		// The key ends with the code scope name Default, which ties the entry to that scope.
		indexLayer.openProjectIndex(project, ProjectOptionIndex.class, null).setOption("<p>:portfolio.entry:Default",
				entry);
		TrackedFinding old = new TrackedFinding("a1", "Naming", "old", new ElementLocation("src/A.java"));
		setFindings(indexLayer, project, 1000, "src/A.java", old);
		// At 2000 the file holds a1 again plus the new b2. Against the baseline at 1000, only b2
		// counts as added.
		setFindings(indexLayer, project, 2000, "src/A.java", old,
				new TrackedFinding("b2", "Naming", "new", new ElementLocation("src/A.java")));
		// This finding lies outside the entry path `src`, so it counts in neither the end findings
		// nor the delta.
		setFindings(indexLayer, project, 2000, "test/T.java",
				new TrackedFinding("c3", "Naming", "elsewhere", new ElementLocation("test/T.java")));
		TestServer server = TestServer.start(indexLayer, "admin-key");
		try {
			String manuals = ROUTE + "/manuals/demo/" + entry.getEntryId();
			String accepted = "{\"assessment\":\"CRITERIA_MET\",\"rationale\":\"accepted\"}";
			// Each PUT adds an assessment. The listing below holds both in insertion order, and
			// the second has its missing rationale filled as an empty string.
			assertEquals(204, call(server, "PUT", manuals, accepted, "admin:admin-key").statusCode());
			assertEquals(204, call(server, "PUT", manuals, "{\"assessment\":\"CRITERIA_NOT_MET\"}", "admin:admin-key")
					.statusCode());
			// POST to `/selected` picks the accepted assessment as the one shown in the overview.
			assertEquals(204, call(server, "POST", manuals + "/selected", accepted, "admin:admin-key").statusCode());
			assertEquals("[" + accepted + ",{\"assessment\":\"CRITERIA_NOT_MET\",\"rationale\":\"\"}]",
					call(server, "GET", manuals, null, "admin:admin-key").body());

			// Baseline and end are given as branch:timestamp and match the timestamps passed to
			// `setFindings`.
			HttpResponse<String> overview = call(server, "GET", ROUTE + "?baseline=main:1000&end=main:2000", null,
					"admin:admin-key");
			assertEquals(200, overview.statusCode(), overview.body());
			JsonNode result = JsonUtils.getObjectMapper().readTree(overview.body()).get(0);
			assertEquals("demo", result.get("projectId").asText());
			assertEquals("Java profile", result.get("analysisProfile").asText());
			assertEquals("Default", result.get("entryName").asText());
			assertEquals("main", result.get("branch").asText());
			JsonNode goalResult = result.get("goalResult");
			// The goal's own assessment stays CRITERIA_NOT_MET because of b2. The selected manual
			// assessment is reported beside it, not in its place.
			assertEquals("CRITERIA_NOT_MET", goalResult.get("assessment").asText());
			assertEquals("accepted", goalResult.get("manualAssessment").get("rationale").asText());
			assertEquals(2, goalResult.get("qualityGoal").get("numberOfEndFindings").asInt());
			assertEquals(1, goalResult.get("qualityGoal").get("findingDeltaCount").get("addedCount").asInt());
			assertEquals(0, result.get("taskSummary").get("numberOfCreated").asInt());

			// Deleting the selected assessment leaves `manualAssessment` without a text value in
			// the next overview.
			assertEquals(204, call(server, "DELETE", manuals, accepted, "admin:admin-key").statusCode());
			overview = call(server, "GET", ROUTE + "?baseline=main:1000&end=main:2000", null, "admin:admin-key");
			assertEquals(null, JsonUtils.getObjectMapper().readTree(overview.body()).get(0).get("goalResult")
					.get("manualAssessment").textValue());

			// Bob may neither read nor add assessments, and his overview holds no project at all.
			assertEquals(403, call(server, "GET", manuals, null, "bob:bob-key").statusCode());
			assertEquals(403, call(server, "PUT", manuals, accepted, "bob:bob-key").statusCode());
			assertEquals("[]", call(server, "GET", ROUTE, null, "bob:bob-key").body());
		} finally {
			server.server().stopServer();
		}
	}

	/** Stores the findings of the file at the timestamp on branch main. */
	private static void setFindings(IndexLayer indexLayer, ProjectInfo project, long timestamp, String path,
			TrackedFinding... findings) throws Exception {
		// Each call writes the findings of one path at one timestamp of main's history, which the
		// overview later reads by `main:<timestamp>`.
		indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readTimestamp("main",
				timestamp)).setFindings(UniformPath.parse(path), List.of(findings));
	}

	/** Sends the request with the JSON body (none if {@code null}). */
	private static HttpResponse<String> call(TestServer server, String method, String path, String body,
			String credentials) throws Exception {
		// Basic authentication carries `user:key` Base64-encoded. The JSON content type is sent
		// even when there is no body.
		HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
