/*
 * Stores one merge request, two AI reviews of it and three finding ratings in fresh indexes, then
 * starts one server over them that all tests share. The tests query the statistics routes over
 * HTTP: the chart route for per-day review counts and finding counts by rating, and the
 * day-details route for each review's project, merge request, title, trigger, cost and duration.
 * They also check the refusal of a malformed date and of a user without permission. The static
 * server exists only once startServer has run.
 */
package com.melnevo.service.ai.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.ProjectInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex.AiReviewFindingRating;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.server.TestServer;

/** Calls the AI review statistics routes over HTTP on reviews stored in a project's indexes. */
class AiReviewStatisticsServiceTest {

	private static final String ROUTE = "/api/ai/statistics/mr-review/";

	/** The day the reviews ran, at noon in the server's time zone. */
	private static final long DAY_NOON = LocalDate.of(2026, 3, 10).atTime(12, 0).atZone(ZoneId.systemDefault())
			.toInstant().toEpochMilli();

	/**
	 * Set once in startServer and stopped in stopServer; tests only read the data stored before it
	 * started.
	 */
	private static TestServer server;

	/** Stores a merge request and two reviews of it (four findings, three rated) and starts the server. */
	@BeforeAll
	static void startServer() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		ProjectInfo project = TestServer.addDemoProject(indexLayer);
		TestServer.addUserBob(indexLayer);

		// The title "Add checkout" given below is what the day details report as
		// mergeRequestTitle.
		MergeRequestIdentifier mergeRequest = new MergeRequestIdentifier("Shop/Backend", 7);
		indexLayer.openProjectIndex(project, MergeRequestIndex.class, null)
				.reAssociateMergeRequest(new MergeRequest(mergeRequest, "Add checkout"));
		AiMergeRequestReviewIndex reviewIndex = indexLayer.openProjectIndex(project, AiMergeRequestReviewIndex.class,
				null);
		// The name ghost belongs to no stored user and the step costs are empty, which the details
		// test expects as a null triggeredByUser and a null cost.
		reviewIndex.addReview(mergeRequest, "ghost", review("r1", DAY_NOON, "ghost", Map.of(), "f1", "f2", "f3"));
		// One minute after the first review, still on the same day; the step costs 0.25 and 0.5
		// add up to the expected cost 0.75.
		reviewIndex.addReview(mergeRequest, "bob", review("r2", DAY_NOON + 60_000, "bob",
				Map.of("plan", 0.25, "review", 0.5), "g1"));
		AiReviewFindingRatingIndex ratingIndex = indexLayer.openProjectIndex(project, AiReviewFindingRatingIndex.class,
				null);
		// Three ratings over four findings: f1 and g1 are helpful and f2 is not, so f3 stays
		// unrated, giving the day counts helpful 2, notHelpful 1, unrated 1.
		ratingIndex.setRating(new AiReviewFindingRating("r1", "alice", "f1", EAiReviewFindingRating.HELPFUL));
		ratingIndex.setRating(new AiReviewFindingRating("r1", "bob", "f2", EAiReviewFindingRating.NOT_HELPFUL));
		ratingIndex.setRating(new AiReviewFindingRating("r2", "alice", "g1", EAiReviewFindingRating.HELPFUL));
		server = TestServer.start(indexLayer, "admin-key");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.server().stopServer();
	}

	/** Per-day counts cover every day of the frame; the day details list each review with its merge request. */
	@Test
	void reportsReviewsPerDayAndReviewDetails() throws Exception {
		// The frame runs from noon of 2026-03-09 to noon of 2026-03-10, so it touches two dates
		// and yields two day entries, the first with no reviews.
		HttpResponse<String> chart = get(
				"chart-data?start=" + (DAY_NOON - 86_400_000L) + "&end=" + DAY_NOON + "&project=demo", "admin:admin-key");
		assertEquals(200, chart.statusCode());
		JsonNode days = new ObjectMapper().readTree(chart.body()).get("days");
		assertEquals(2, days.size());
		assertEquals("2026-03-09", days.get(0).get("date").asText());
		assertEquals(0, days.get(0).get("reviewCount").asLong());
		assertEquals(2, days.get(1).get("reviewCount").asLong());
		assertEquals("{\"helpful\":2,\"notHelpful\":1,\"unrated\":1}", days.get(1).get("findingCounts").toString());

		HttpResponse<String> details = get("day-details?date=2026-03-10", "admin:admin-key");
		assertEquals(200, details.statusCode());
		JsonNode reviews = new ObjectMapper().readTree(details.body());
		assertEquals(2, reviews.size());
		JsonNode first = reviews.get(0);
		assertEquals("demo", first.get("project").asText());
		assertEquals("Shop/Backend", first.get("mergeRequest").get("repositoryName").asText());
		assertEquals("Add checkout", first.get("mergeRequestTitle").asText());
		assertEquals("ghost", first.get("triggeredBy").asText());
		assertTrue(first.get("triggeredByUser").isNull());
		assertTrue(first.get("cost").isNull());
		// review sets the end to the start plus 1000 ms.
		assertEquals(1000, first.get("durationMillis").asLong());
		JsonNode second = reviews.get(1);
		// Unlike ghost, bob was stored by addUserBob, so his user record is resolved.
		assertEquals("bob", second.get("triggeredByUser").get("username").asText());
		assertEquals(0.75, second.get("cost").asDouble());
		assertEquals("{\"helpful\":1,\"notHelpful\":0,\"unrated\":0}", second.get("findingCounts").toString());

		// A date that is not in the yyyy-MM-dd form is refused as a bad request.
		assertEquals(400, get("day-details?date=yesterday", "admin:admin-key").statusCode());
	}

	/** A user without the permission to view the system status is refused. */
	@Test
	void refusesUserWithoutPermission() throws Exception {
		// addUserBob stores bob without permissions, so valid credentials alone still get 403.
		assertEquals(403, get("day-details?date=2026-03-10", "bob:bob-key").statusCode());
	}

	private static AiMergeRequestReviewEntry review(String id, long start, String triggeredBy,
			Map<String, Double> stepCosts, String... findingIds) {
		List<AiReviewFinding> findings = List.of(findingIds).stream()
				.map(findingId -> new AiReviewFinding(findingId, "A.java", 1, "")).toList();
		return new AiMergeRequestReviewEntry(new AiReviewResponse(id, findings), start, start + 1000, "head", 0, 0, 0,
				List.of(), triggeredBy, List.of(), List.of(), stepCosts);
	}

	/**
	 * Calls a GET route below the statistics route without a body, with credentials given as
	 * name:key.
	 */
	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		return server.send("GET", ROUTE + path, credentials, null, null);
	}
}
