/*
 * Fills an index with the demo project, the user bob and three tracked findings of src/A.java
 * stored at main:1000, registers two of their ids in the branch-agnostic id index, and then
 * queries the server's lookup route. Each entry in the POST body is answered with the ids of the
 * findings that match its check and location at the commit given by the t parameter. The same
 * server also serves a Bloom filter built from the branch-agnostic ids, which the test reads back
 * by GET.
 */
package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.server.TestServer;

/** Looks up tracked findings over HTTP in a project whose findings were stored at a commit. */
class FindingLookupServiceTest {

	private static final String ROUTE = "/api/projects/demo/findings-lookup/";

	/**
	 * Matches on check and location, narrowed by message; only the exact commit matches; bob lacks permission; a
	 * malformed body is refused.
	 */
	@Test
	void looksUpFindingIdsAtExactCommit() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		ProjectInfo project = TestServer.addDemoProject(indexLayer);
		TestServer.addUserBob(indexLayer);
		TextRegionLocation region = new TextRegionLocation("src/A.java", 0, 9, 1, 1);
		// a1 and b2 share the check and the region and differ only in their message; c3 has an
		// element location of the whole file.
		indexLayer.openProjectIndex(project, TrackedFindingsIndex.class, HistoryAccessOption.readTimestamp("main", 1000))
				.setFindings(UniformPath.parse("src/A.java"),
						List.of(new TrackedFinding("a1", "Naming", "Bad name x", region),
								new TrackedFinding("b2", "Naming", "Bad name y", region),
								new TrackedFinding("c3", "Comment", "Missing", new ElementLocation("src/A.java"))));
		// Only a1 and b2 are added here, and the filter check below looks for b2.
		indexLayer.openProjectIndex(project, BranchAgnosticFindingIdIndex.class, null).addFindingIds(List.of("a1", "b2"));
		TestServer server = TestServer.start(indexLayer, "admin-key");
		try {
			String body = """
					{"entries": [
					 {"entryId": "e1", "checkId": "Naming", "message": "Bad name y", "location": {"type": "text-region",
					  "uniformPath": "src/A.java", "rawStartOffset": 0, "rawEndOffset": 9, "rawStartLine": 1, "rawEndLine": 1}},
					 {"entryId": "e2", "checkId": "Comment", "message": "other", "location": {"uniformPath": "src/A.java"}},
					 {"entryId": "e3", "checkId": "Naming", "message": "", "location": {"uniformPath": "src/B.java"}}]}""";
			// e1 matches a1 and b2 by check and region, and its message narrows them to b2. e2 is
			// expected to get c3 although its message is "other", not "Missing". e3 names
			// src/B.java, which has no findings, so its list is empty.
			HttpResponse<String> answer = call(server, ROUTE + "?t=main:1000", body, "admin:admin-key");
			assertEquals(200, answer.statusCode(), answer.body());
			assertEquals("[{\"entryId\":\"e1\",\"findingIds\":[\"b2\"]},{\"entryId\":\"e2\",\"findingIds\":[\"c3\"]},"
					+ "{\"entryId\":\"e3\",\"findingIds\":[]}]", answer.body());
			// At main:999, one step before the findings were stored, e1 matches nothing.
			assertTrue(call(server, ROUTE + "?t=main:999", body, "admin:admin-key").body().contains("\"e1\",\"findingIds\":[]"));
			// bob authenticates, but lacking the permission he gets 403 rather than 401.
			assertEquals(403, call(server, ROUTE + "?t=main:1000", body, "bob:bob-key").statusCode());
			// The JSON serializer answers a body without its required entries, or no JSON at all, with 400.
			assertEquals(400, call(server, ROUTE + "?t=main:1000", "{}", "admin:admin-key").statusCode());
			assertEquals(400, call(server, ROUTE + "?t=main:1000", "{", "admin:admin-key").statusCode());

			// A null body makes the helper send a GET.
			HttpResponse<String> filter = call(server, ROUTE + "finding-id-bloom-filter", null, "admin:admin-key");
			assertEquals(200, filter.statusCode());
			BloomFilterDto dto = JsonUtils.getObjectMapper().readValue(filter.body(), BloomFilterDto.class);
			// "b2" is valid hex, so it decodes to one byte, which must be contained in the filter.
			assertTrue(dto.toFilter().contains(StringUtils.decodeFromHex("b2")));
		} finally {
			server.server().stopServer();
		}
	}

	/** POSTs the JSON body, or GETs without a body. */
	private static HttpResponse<String> call(TestServer server, String path, String body, String credentials)
			throws Exception {
		// Basic authentication with the credentials given as "user:key".
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		}
		// A new HttpClient is built for every call.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
