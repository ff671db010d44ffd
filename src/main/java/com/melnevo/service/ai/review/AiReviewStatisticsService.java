/*
 * Both endpoints pick projects through getSelectedProjects, open each project's review and rating
 * indexes through openReviewIndexes, and assign every review to the server-time-zone day it
 * started on through toReviewDay. The chart endpoint creates one DayAccumulator per day of the
 * requested range before scanning. Days without reviews therefore still appear with zero counts,
 * and the same map drops reviews outside the range. The day-details endpoint instead builds one
 * DTO per review on a single day, adding merge request title, resolved user and cost. Both
 * endpoints share countFindings, which tallies a review's findings by the rating stored in the
 * rating index.
 */
package com.melnevo.service.ai.review;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * Statistics on the AI merge request reviews performed by Melnevo itself, broken down per day and
 * per comment rating. The per-day aggregation covers one project or an arbitrary selection,
 * depending on the {@code projects} parameter; the per-day details list lists individual reviews.
 */
@Path("api/ai/statistics/mr-review")
@NullMarked
public class AiReviewStatisticsService extends ApiBase {

	/** Maximum number of days before the end of the time frame that are aggregated. */
	private static final int MAX_DAYS = 400;

	@GET
	@Path("chart-data")
	@Operation(summary = "Agentic review chart data", description = "Returns per-day agentic review counts and comment-rating breakdowns for the "
			+ "given time frame, aggregated across the given projects (or all visible projects if none are given).", tags = "AI")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public AiReviewStatisticsDto getAiReviewChartData(
			@QueryParam("start") @Parameter(description = "Start of the time frame in epoch milliseconds (inclusive). "
					+ "The day it falls on is determined in the server's time zone.") long start,
			@QueryParam("end") @Parameter(description = "End of the time frame in epoch milliseconds (inclusive). "
					+ "The day it falls on is determined in the server's time zone.") long end,
			@QueryParam("project") @Parameter(description = "If non-empty, restricts aggregation to reviews in these projects "
					+ "(matched against their public ids). If empty, all visible projects are included.") Set<String> projects)
			throws StorageException {
		// Both bounds become server-time-zone dates, so the range covers whole days, including all
		// of the end day.
		LocalDate endDate = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate startDate = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate();
		// Caps the range. For example, a start 500 days before the end becomes end minus 400,
		// which yields 401 day buckets because both ends are inclusive. If the start date is after
		// the end date, no buckets are created and the result has no days.
		if (startDate.isBefore(endDate.minusDays(MAX_DAYS))) {
			startDate = endDate.minusDays(MAX_DAYS);
		}

		// Insertion order is ascending by date, so the returned day list is chronological without
		// an extra sort.
		Map<LocalDate, DayAccumulator> accumulatorsByDay = new LinkedHashMap<>();
		for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
			accumulatorsByDay.put(date, new DayAccumulator());
		}

		// Every selected project adds into the same accumulators, so the counts per day are sums
		// across projects.
		for (ProjectInfo project : getSelectedProjects(projects)) {
			aggregateProject(project, accumulatorsByDay);
		}

		List<AiReviewDayEntryDto> days = new ArrayList<>(accumulatorsByDay.size());
		accumulatorsByDay.forEach((date, accumulator) -> days.add(accumulator.build(date)));
		return new AiReviewStatisticsDto(days);
	}

	@GET
	@Path("day-details")
	@Operation(summary = "Agentic review day details", description = "Returns the agentic reviews executed on the given day, one entry per review, across "
			+ "the given projects (or all visible projects if none are given).", tags = "AI")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<AiReviewDayDetailsEntryDto> getAiReviewDayDetails(
			@QueryParam("date") @Parameter(description = "The day to list reviews for as ISO-8601 date "
					+ "(for example 2026-08-24), interpreted in the server's time zone.") String date,
			@QueryParam("project") @Parameter(description = "If non-empty, restricts the listing to reviews in these projects "
					+ "(matched against their public ids). If empty, all visible projects are included.") Set<String> projects)
			throws StorageException {
		try {
			// A malformed date string raises DateTimeParseException, which the catch below turns
			// into a 400 response.
			LocalDate day = LocalDate.parse(date);
			// One alias lookup is created per request and reused for every project's reviews.
			UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
			List<AiReviewDayDetailsEntryDto> reviews = new ArrayList<>();
			for (ProjectInfo project : getSelectedProjects(projects)) {
				collectDayDetails(project, day, userAliasLookup, reviews);
			}
			// Reviews from all projects are merged first and then ordered by start time. List.sort
			// is stable, so equal timestamps keep the project iteration order.
			reviews.sort(Comparator.comparingLong(AiReviewDayDetailsEntryDto::startTimestamp));
			return reviews;
		} catch (DateTimeParseException e) {
			throw new BadRequestException("Invalid date: " + date, e);
		}
	}

	/**
	 * Opens the project's review and rating indexes, or empty if the project has none (projects
	 * without AI-review storage are simply skipped rather than failing the whole aggregation).
	 */
	private Optional<ProjectReviewIndexes> openReviewIndexes(ProjectInfo project) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(project);
		// A project is skipped unless it has both indexes, because counting findings needs the
		// rating index as well.
		if (!projectStorageSystem.hasIndex(AiMergeRequestReviewIndex.class)
				|| !projectStorageSystem.hasIndex(AiReviewFindingRatingIndex.class)) {
			return Optional.empty();
		}
		return Optional.of(new ProjectReviewIndexes(projectStorageSystem,
				projectStorageSystem.openProjectIndex(AiMergeRequestReviewIndex.class, null),
				projectStorageSystem.openProjectIndex(AiReviewFindingRatingIndex.class, null)));
	}

	private void aggregateProject(ProjectInfo project, Map<LocalDate, DayAccumulator> accumulatorsByDay)
			throws StorageException {
		Optional<ProjectReviewIndexes> indexes = openReviewIndexes(project);
		if (indexes.isEmpty()) {
			return;
		}
		// Every review of the project is read. Range filtering happens only through the map lookup
		// below, which returns null for days that have no bucket.
		for (AiMergeRequestReviewEntry review : indexes.get().reviewIndex().getAllReviews()) {
			DayAccumulator accumulator = accumulatorsByDay.get(toReviewDay(review));
			if (accumulator == null) {
				continue; // outside the requested time frame
			}
			accumulator.reviewCount += 1;
			countFindings(review, indexes.get().ratingIndex(), accumulator.findingCounter);
		}
	}

	private void collectDayDetails(ProjectInfo project, LocalDate day, UserAliasLookup userAliasLookup,
			List<AiReviewDayDetailsEntryDto> reviews) throws StorageException {
		Optional<ProjectReviewIndexes> indexes = openReviewIndexes(project);
		if (indexes.isEmpty()) {
			return;
		}
		// Opened from the same storage system as the review indexes. It is only used to look up
		// titles and identifiers.
		MergeRequestIndex mergeRequestIndex = indexes.get().storageSystem().openProjectIndex(MergeRequestIndex.class,
				null);
		String projectId = project.getPrimaryPublicId().toString();
		// The pair list keeps each review next to the merge request it belongs to, and both are
		// read at the same index i.
		PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> reviewsWithMergeRequests = indexes.get()
				.reviewIndex().getAllReviewsWithMergeRequests();
		for (int i = 0; i < reviewsWithMergeRequests.size(); i++) {
			AiMergeRequestReviewEntry review = reviewsWithMergeRequests.getSecond(i);
			// Only reviews whose start day, in the server time zone, equals the requested day are
			// listed.
			if (!toReviewDay(review).equals(day)) {
				continue;
			}
			reviews.add(buildDayDetailsEntry(projectId, reviewsWithMergeRequests.getFirst(i), review,
					indexes.get().ratingIndex(), mergeRequestIndex, userAliasLookup));
		}
	}

	private static AiReviewDayDetailsEntryDto buildDayDetailsEntry(String projectId,
			MergeRequestIdentifier identifier, AiMergeRequestReviewEntry review,
			AiReviewFindingRatingIndex ratingIndex, MergeRequestIndex mergeRequestIndex,
			UserAliasLookup userAliasLookup) throws StorageException {
		AiReviewFindingCounts.AiReviewFindingCounter findingCounter = new AiReviewFindingCounts.AiReviewFindingCounter();
		countFindings(review, ratingIndex, findingCounter);

		// If the merge request is missing from the index, the identifier stored with the review is
		// kept and the title stays null.
		MergeRequestIdentifier resolvedIdentifier = identifier;
		String title = null;
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isPresent()) {
			// Prefer the identifier stored in the merge request index.
			resolvedIdentifier = mergeRequest.get().identifier;
			title = mergeRequest.get().title;
		}

		// The platform account name is mapped to a user. An unresolvable name gives null instead
		// of failing the listing.
		User triggeredByUser = userAliasLookup.resolveUser(review.triggeredBy()).orElse(null);
		Double cost = null;
		// Cost stays null when no step costs are recorded, so the client can tell a missing cost
		// apart from a cost of zero.
		if (!review.stepCosts().isEmpty()) {
			cost = review.totalCost();
		}

		// Duration is end minus start. For example, a start of 1000 and an end of 61000 give 60000
		// ms.
		return new AiReviewDayDetailsEntryDto(projectId, resolvedIdentifier, title, review.triggeredBy(),
				triggeredByUser, review.startTimestamp(), review.endTimestamp() - review.startTimestamp(), cost,
				findingCounter.build());
	}

	/** A review counts towards the calendar day it started in, in the server's time zone. */
	private static LocalDate toReviewDay(AiMergeRequestReviewEntry review) {
		// Only the start counts, so a review that starts before local midnight and ends after it
		// belongs to the earlier day.
		return Instant.ofEpochMilli(review.startTimestamp()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * The rating lives in the rating index, keyed by the finding id, and may be missing for
	 * unrated findings.
	 */
	private static void countFindings(AiMergeRequestReviewEntry review, AiReviewFindingRatingIndex ratingIndex,
			AiReviewFindingCounts.AiReviewFindingCounter findingCounter) throws StorageException {
		// Ratings are fetched once per review, keyed by finding id. For findings without a stored
		// rating, map lookup returns null, and that null is what the counter receives.
		Map<String, EAiReviewFindingRating> ratings = ratingIndex.getAllRatingsForReview(review.response().id());
		for (AiReviewFinding finding : review.response().findings()) {
			findingCounter.add(ratings.get(finding.id()));
		}
	}

	/**
	 * Projects this request covers: all visible projects if no public ids are requested, otherwise
	 * those of the requested projects the client is permitted to see.
	 */
	private List<ProjectInfo> getSelectedProjects(Set<String> projects) throws StorageException {
		// Visibility is applied first, so requested ids can only narrow the visible projects. A
		// requested project the client cannot see contributes nothing.
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		if (projects.isEmpty()) {
			return visibleProjects;
		}
		List<ProjectInfo> selected = new ArrayList<>();
		for (ProjectInfo project : visibleProjects) {
			// A project is selected if any of its public ids was requested, so a project with
			// several public ids is matched through any of them.
			if (project.getPublicIds().stream().anyMatch(publicId -> projects.contains(publicId.toString()))) {
				selected.add(project);
			}
		}
		return selected;
	}

	/**
	 * Per-day accumulator while scanning: review count and finding tally by rating.
	 */
	private static final class DayAccumulator {
		/**
		 * Incremented once for each review whose start day maps to this accumulator.
		 */
		private long reviewCount;
		private final AiReviewFindingCounts.AiReviewFindingCounter findingCounter = new AiReviewFindingCounts.AiReviewFindingCounter();

		private AiReviewDayEntryDto build(LocalDate date) {
			// LocalDate.toString gives the ISO-8601 form year-month-day, which is the same form
			// the day-details endpoint parses.
			return new AiReviewDayEntryDto(date.toString(), reviewCount, findingCounter.build());
		}
	}

	/**
	 * Also holds the storage system, so collectDayDetails can open the merge request index from
	 * the same place as the review indexes.
	 */
	private record ProjectReviewIndexes(CommitResolvingStorageSystem storageSystem,
										AiMergeRequestReviewIndex reviewIndex,
										AiReviewFindingRatingIndex ratingIndex) {
	}
}
