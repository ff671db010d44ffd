/*
 * Builds an index layer holding the demo project, a second user, two tracked findings and one
 * commit on main, then starts a TestServer on it and calls the finding flagging routes over HTTP
 * with basic authentication. Each step depends on the flaggings left by the steps before it:
 * adding, reading back, unflagging the tolerated finding, then flagging again after a captured
 * timestamp.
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
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.server.TestServer;

/**
 * Flags findings over HTTP (general and legacy routes), reads the flaggings back, unflags tolerated ones and reads a
 * flagging changed since a commit.
 */
class FlaggedFindingsServiceTest {

	private static final String FINDINGS = "/api/projects/demo/findings/";

	/** Admin flags a1 tolerated and b2 false positive; both read back; bob may neither flag nor read. */
	@Test
	void flagsAndReadsBackFindings() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		ProjectInfo project = TestServer.addDemoProject(indexLayer);
		TestServer.addUserBob(indexLayer);
		// Stores findings a1 and b2 for branch main at timestamp 1000, the same time as the commit
		// added next.
		indexLayer.openProjectIndex(project, TrackedFindingsByIdIndex.class, HistoryAccessOption.readTimestamp("main", 1000))
				.setFindings(List.of(
						new TrackedFinding("a1", "Naming", "Bad name", new ElementLocation("src/A.java"), ETrafficLightColor.RED),
						new TrackedFinding("b2", "Comment", "Missing", new ElementLocation("src/B.java"),
								ETrafficLightColor.YELLOW)));
		// Adds a commit with no parents at timestamp 1000, the only commit main has when the
		// requests below name main:HEAD.
		indexLayer.openProjectIndex(project, CommitDescriptorIndex.class, null)
				.addCommit(new ParentedCommitDescriptor("main", 1000, List.of()));
		TestServer server = TestServer.start(indexLayer, "admin-key");
		try {
			// This general route takes the flag type as a query parameter; 204 means the request
			// was accepted and returned no body.
			assertEquals(204, call(server, "PUT", FINDINGS + "flagged?t=main:HEAD&operation=ADD&type=TOLERATION",
					"{\"findingIds\": [\"a1\"], \"blacklistInfo\": {\"rationale\": \"accepted\"}}", "admin:admin-key")
					.statusCode());
			// This legacy route carries the type in its path, and it marks b2 as a false positive.
			assertEquals(204, call(server, "PUT", FINDINGS + "false-positive?t=main:HEAD&operation=ADD",
					"{\"findingIds\": [\"b2\"], \"blacklistInfo\": {\"rationale\": \"wrong\"}}", "admin:admin-key")
					.statusCode());
			// bob is expected to lack the permission, so even the legacy tolerated route answers
			// 403.
			assertEquals(403, call(server, "PUT", FINDINGS + "tolerated?t=main:HEAD&operation=ADD",
					"{\"findingIds\": [\"b2\"], \"blacklistInfo\": {\"rationale\": \"x\"}}", "bob:bob-key").statusCode());

			HttpResponse<String> all = call(server, "GET", FINDINGS + "flagged?to=main:HEAD", null, "admin:admin-key");
			assertEquals(200, all.statusCode(), all.body());
			// These substring checks depend on the server writing the fields in this order and
			// without spaces.
			assertTrue(all.body().contains("\"findingId\":\"a1\",\"type\":\"TOLERATION\",\"rationale\":\"accepted\","
					+ "\"userName\":\"admin\""), all.body());
			assertTrue(all.body().contains("\"findingId\":\"b2\",\"type\":\"FALSE_POSITIVE\""), all.body());
			HttpResponse<String> one = call(server, "GET", FINDINGS + "flagged/b2?t=main:HEAD", null, "admin:admin-key");
			assertTrue(one.body().contains("\"rationale\":\"wrong\""), one.body());
			// The test expects 204 here, meaning there is no pending flagging for b2.
			assertEquals(204, call(server, "GET", FINDINGS + "flagged/b2/pending?t=main:HEAD", null, "admin:admin-key").statusCode());
			assertEquals(403, call(server, "GET", FINDINGS + "flagged/ids?t=main:HEAD", null, "bob:bob-key").statusCode());

			// Returns the ids it unflagged: only the toleration a1 is removed, and the false
			// positive b2 stays, as the next line checks.
			HttpResponse<String> unmarked = call(server, "DELETE", FINDINGS + "unmark-before-commit?t=main:HEAD", null,
					"admin:admin-key");
			assertEquals("[\"a1\"]", unmarked.body());
			assertEquals("[\"b2\"]", call(server, "GET", FINDINGS + "flagged/ids?t=main:HEAD", null, "admin:admin-key").body());

			// The pauses around reading the clock make from a millisecond later than every earlier
			// flagging and earlier than the new flagging of b2.
			Thread.sleep(5);
			long from = System.currentTimeMillis();
			Thread.sleep(5);
			assertEquals(204, call(server, "PUT", FINDINGS + "flagged?t=main:HEAD&operation=ADD&type=TOLERATION",
					"{\"findingIds\": [\"b2\"], \"blacklistInfo\": {\"rationale\": \"accepted\"}}", "admin:admin-key")
					.statusCode());
			// The interval from that time to HEAD is expected to include b2, which has just
			// changed from a false positive to a toleration.
			HttpResponse<String> changed = call(server, "GET", FINDINGS
					+ "flagged/including-outside-interval?from=main:" + from + "&to=main:HEAD", null, "admin:admin-key");
			assertTrue(changed.body().contains("\"b2\""), changed.body());
		} finally {
			// Stops the server even when an assertion above failed.
			server.server().stopServer();
		}
	}

	/** Sends the request with the JSON body (or none) and basic authentication. */
	private static HttpResponse<String> call(TestServer server, String method, String path, String body,
			String credentials) throws Exception {
		// Basic authentication sends the user and the key joined by a colon, encoded in Base64.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		// The JSON content type is sent on every request, including GET and DELETE requests that
		// have no body.
		request.header("Content-Type", "application/json").method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
