/*
 * Models a GitHub check run as an immutable record whose fields map to snake_case JSON keys for
 * both Gson and Jackson, together with its status and conclusion enums, its output block and its
 * per-line annotations. The compact constructor ties the status to the completion fields, so an
 * instance is either completed with a conclusion and a completion time or has neither. Callers go
 * through Builder, which is either fresh from a check run type and context or seeded from an
 * existing run, and set the state with setInProgress or withConclusion before build. build stamps
 * missing times in UTC, adds a placeholder annotation to completed runs without one, and splits
 * the chosen summary into the output title and summary.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Represents the data of a run of a check initiated on a GitHub repository.
 */
public record CheckRun(@SerializedName("id") @JsonProperty("id") Long id,
                       @SerializedName("name") @JsonProperty("name") String name,
                       @SerializedName("head_sha") @JsonProperty("head_sha") String headSha,
                       @SerializedName("details_url") @JsonProperty("details_url") String detailsUrl,
                       @SerializedName("status") @JsonProperty("status") Status status,
                       @SerializedName("conclusion") @JsonProperty("conclusion") @Nullable Conclusion conclusion,
                       @SerializedName("started_at") @JsonProperty("started_at") @Nullable String startedAt,
                       @SerializedName("completed_at") @JsonProperty("completed_at") @Nullable String completedAt,
                       @SerializedName("output") @JsonProperty("output") Output output) {

	/**
	 * Writes and reads whole-second UTC timestamps with a literal Z; strings with fractional
	 * seconds or an explicit offset do not match, and parsing them throws DateTimeParseException.
	 * The zone is not kept, so parsed values are LocalDateTime objects that callers must treat as
	 * UTC.
	 */
	private static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * These are compile-time constants so the Status enum can use them in its annotations, which
	 * accept only constant values.
	 */
	public static final String QUEUED_STATUS = "queued";
	public static final String IN_PROGRESS_STATUS = "in_progress";
	public static final String COMPLETED_STATUS = "completed";

	/**
	 * A null status is rejected. COMPLETED requires both completedAt and conclusion, while any
	 * other status, such as QUEUED or IN_PROGRESS, must carry neither. Each violation throws
	 * IllegalArgumentException.
	 */
	public CheckRun {
		Preconditions.checkArgument(status != null, "'status' cannot be null.");

		if (status == Status.COMPLETED) {
			Preconditions.checkArgument(completedAt != null, "'completedAt' must be set if status is completed.");
			Preconditions.checkArgument(conclusion != null, "'conclusion' must be set if status is completed.");
		} else {
			Preconditions.checkArgument(completedAt == null,
					"'completedAt' should not be set if status is not completed.");
			Preconditions.checkArgument(conclusion == null,
					"'conclusion' should not be set if status is not completed.");
		}
	}

	/**
	 * @return the point in time at which this check run was started.
	 * @throws DateTimeParseException if the start date cannot be parsed.
	 */
	public @Nullable LocalDateTime parseStartDate() throws DateTimeParseException {
		return parseDateTime(startedAt());
	}

	/**
	 * A null input passes through as null, so callers of parseStartDate must handle runs that have
	 * no start time.
	 */
	private static @Nullable LocalDateTime parseDateTime(@Nullable String iso8601String) {
		if (iso8601String == null) {
			return null;
		}
		return LocalDateTime.parse(iso8601String, ISO_8601_FORMAT);
	}

	/**
	 * The builder starts with no status, so setInProgress or withConclusion must be called before
	 * build; otherwise the record constructor rejects the null status.
	 */
	public static Builder builder(ECheckRunType type, String contextIdentifier, String headSha, String detailsUrl) {
		return new Builder(type, contextIdentifier, headSha, detailsUrl);
	}

	/**
	 * Seeds a builder from an existing run so that its state or output can be changed and the run
	 * rebuilt.
	 */
	public static Builder builder(CheckRun checkRun) {
		return new Builder(checkRun);
	}

	public enum Conclusion {
		@SerializedName("action_required") @JsonProperty("action_required") ACTION_REQUIRED,
		@SerializedName("cancelled") @JsonProperty("cancelled") CANCELLED,
		@SerializedName("failure") @JsonProperty("failure") FAILURE,
		@SerializedName("neutral") @JsonProperty("neutral") NEUTRAL,
		@SerializedName("success") @JsonProperty("success") SUCCESS,
		@SerializedName("skipped") @JsonProperty("skipped") SKIPPED,
		@SerializedName("stale") @JsonProperty("stale") STALE,
		@SerializedName("timed_out") @JsonProperty("timed_out") TIMED_OUT
	}

	public enum Status {
		@SerializedName(QUEUED_STATUS) @JsonProperty(QUEUED_STATUS) QUEUED,
		@SerializedName(IN_PROGRESS_STATUS) @JsonProperty(IN_PROGRESS_STATUS) IN_PROGRESS,
		@SerializedName(COMPLETED_STATUS) @JsonProperty(COMPLETED_STATUS) COMPLETED,
		@SerializedName("waiting") @JsonProperty("waiting") WAITING,
		@SerializedName("requested") @JsonProperty("requested") REQUESTED,
		@SerializedName("pending") @JsonProperty("pending") PENDING
	}

	public record Output(
			@SerializedName("title") @JsonProperty("title") String title,
			@SerializedName("summary") String summary,
			@SerializedName("text") @JsonProperty("text") String text,
			@SerializedName("annotations") @JsonProperty("annotations") CheckRunAnnotation[] annotations) {
	}

	public record CheckRunAnnotation(
			@SerializedName("path") @JsonProperty("path") String path,
			@SerializedName("start_line") @JsonProperty("start_line") int startLine,
			@SerializedName("end_line") @JsonProperty("end_line") int endLine,
			@SerializedName("annotation_level") @JsonProperty("annotation_level") Level annotationLevel,
			@SerializedName("message") @JsonProperty("message") String message) {

		public enum Level {
			@SerializedName("notice") @JsonProperty("notice") NOTICE,
			@SerializedName("warning") @JsonProperty("warning") WARNING,
			@SerializedName("failure") @JsonProperty("failure") FAILURE;
		}
	}

	/**
	 * Collects the state and the output pieces of a run. Each with and set method returns this for
	 * chaining, and a later call overwrites an earlier one.
	 */
	public static class Builder {
		private @Nullable Long id;
		private final String name;
		private final String headSha;
		private final String detailsUrl;

		private @Nullable Conclusion conclusion;
		private Status status;

		/**
		 * These are filled only by the constructor that copies an existing run. When
		 * originalOutputSummary is non-empty, they take priority over the summaries set through
		 * this builder.
		 */
		private String originalOutputSummary;
		private String originalOutputTitle;
		private String originalOutputText;

		private String outputSummary = "";
		private String outputText = "";
		private String inProgressOutputSummary = "";
		private String skippedOutputSummary = "";
		private @Nullable String startedAt;
		private @Nullable String completedAt;
		private CheckRunAnnotation[] annotations = new CheckRunAnnotation[0];

		private String markdownBadge = "";

		private String commentLimitExceededWarning = "";

		private Builder(ECheckRunType type, String contextIdentifier, String headSha, String detailsUrl) {
			// This default becomes the summary unless a skipped or in-progress summary, or a later
			// withOutputSummary call, replaces it.
			outputSummary = type.getDefaultSummary();
			this.name = createMelnevoCheckRunName(contextIdentifier, type);
			this.headSha = headSha;
			this.detailsUrl = detailsUrl;
		}

		/**
		 * The start time is not copied, so rebuilding an in-progress run makes build stamp a new
		 * start time.
		 */
		private Builder(CheckRun checkRun) {
			this.name = checkRun.name;
			this.headSha = checkRun.headSha;
			this.detailsUrl = checkRun.detailsUrl;

			this.id = checkRun.id;
			this.conclusion = checkRun.conclusion;
			this.status = checkRun.status;

			this.originalOutputTitle = checkRun.output().title;
			this.originalOutputSummary = checkRun.output().summary;
			this.originalOutputText = checkRun.output().text;

			this.completedAt = checkRun.completedAt;

			this.annotations = checkRun.output().annotations;
		}

		public CheckRun build() {
			// Timestamps are filled before the placeholder annotation is attached, because that
			// step reads completedAt and would fail on null.
			if (status == Status.IN_PROGRESS && startedAt == null) {
				startedAt = LocalDateTime.now(ZoneOffset.UTC).format(ISO_8601_FORMAT);
			}
			if (status == Status.COMPLETED && completedAt == null) {
				completedAt = LocalDateTime.now(ZoneOffset.UTC).format(ISO_8601_FORMAT);
			}

			attachPlaceholderAnnotationIfNecessary();

			OutputSummary summary = buildOutputSummary();

			// The output text always starts with the badge and a blank line, even when the badge
			// is empty, so a text "details" with no badge becomes "\n\ndetails".
			return new CheckRun(id, name, headSha, detailsUrl, status, conclusion, startedAt, completedAt,
					new Output(summary.headline, summary.details, markdownBadge + "\n\n" + buildOutputText(),
							annotations));
		}

		private OutputSummary buildOutputSummary() {
			String summary = determineOutputSummary();
			// For example, "3 findings\nSee report" gives the headline "3 findings" and the
			// details "See report". Likewise "3 findings\n" with an empty warning gives empty
			// details, since trim drops the leftover newline.
			String headline = StringUtils.getFirstPart(summary, '\n');
			String details = summary.substring(headline.length()).trim();
			return new OutputSummary(headline, details);
		}

		private void attachPlaceholderAnnotationIfNecessary() {
			// Completed runs get a placeholder annotation if they have none.
			if (status != Status.COMPLETED) {
				return;
			}
			// A completed run that already has annotations keeps them unchanged.
			if (annotations.length > 0) {
				return;
			}
			// completedAt is always set here, because build stamps it first for completed runs. It
			// is read as UTC and converted to epoch milliseconds for the UI date formatting.
			withAnnotations(new CheckRunAnnotation("Melnevo Check Run", 1, 1, CheckRunAnnotation.Level.NOTICE,
					"This check run was completed at " + DateTimeUtils.getUiFormattedDateString(
							CheckRun.parseDateTime(Objects.requireNonNull(completedAt)).atZone(ZoneOffset.UTC)
									.toInstant().toEpochMilli()) + "."));
		}

		/**
		 * Picks the first non-empty source in priority order: the skipped summary, then the
		 * in-progress summary, then the copied title and summary of an existing run, and finally
		 * the builder summary followed by the comment limit warning on its own line.
		 */
		private String determineOutputSummary() {
			if (!StringUtils.isEmpty(skippedOutputSummary)) {
				return skippedOutputSummary;
			}
			if (!StringUtils.isEmpty(inProgressOutputSummary)) {
				return inProgressOutputSummary;
			}
			if (!StringUtils.isEmpty(originalOutputSummary)) {
				return originalOutputTitle + "\n" + originalOutputSummary;
			} else {
				return outputSummary + "\n" + commentLimitExceededWarning;
			}
		}

		private record OutputSummary(String headline, String details) {
		}

		private String buildOutputText() {
			// A non-empty text copied from an existing run takes priority over anything set with
			// withOutputText.
			if (!StringUtils.isEmpty(originalOutputText)) {
				return originalOutputText;
			} else {
				return outputText;
			}
		}

		public Builder withId(long id) {
			this.id = id;
			return this;
		}

		/**
		 * Clears the conclusion and completion time so the constructor's rule for runs that are
		 * not completed holds, even on a builder seeded from a completed run.
		 */
		public Builder setInProgress() {
			this.conclusion = null;
			this.completedAt = null;
			this.status = Status.IN_PROGRESS;
			return this;
		}

		@TestOnly
		public Builder setStartedAt(LocalDateTime startedAt) {
			// Uses the same pattern as build, so parseStartDate can read the value back; setting
			// it also stops build from stamping the current time.
			this.startedAt = startedAt.format(ISO_8601_FORMAT);
			return this;
		}

		/**
		 * This also marks the run completed, and build then stamps the completion time unless one
		 * was copied from an existing run.
		 */
		public Builder withConclusion(Conclusion conclusion) {
			this.conclusion = conclusion;
			this.status = Status.COMPLETED;
			return this;
		}

		public Builder withOutputSummary(String outputSummary) {
			this.outputSummary = outputSummary;
			// Remove any previously added custom summaries for "in progress" and "skipped" states.
			this.inProgressOutputSummary = "";
			this.skippedOutputSummary = "";
			return this;
		}

		public Builder withMarkdownBadge(String markdownBadge) {
			this.markdownBadge = markdownBadge;
			return this;
		}

		public Builder withOutputText(String outputText) {
			this.outputText = outputText;
			return this;
		}

		public Builder withInProgressOutputSummary(String inProgressOutputSummary) {
			this.inProgressOutputSummary = inProgressOutputSummary;
			// Remove any previous skipped summary
			this.skippedOutputSummary = "";
			return this;
		}

		public Builder withSkippedOutputSummary(String skippedOutputSummary) {
			// To make a skipped summary take priority over the previously added in progress summary
			this.skippedOutputSummary = skippedOutputSummary;
			return this;
		}

		public Builder withAnnotations(CheckRunAnnotation... annotations) {
			// Replaces any earlier annotations rather than adding to them; an empty call on a
			// completed run leads build to attach the placeholder.
			this.annotations = annotations;
			return this;
		}

		public Builder withCommentLimitWarning(String findingLimitExceededWarning) {
			this.commentLimitExceededWarning = findingLimitExceededWarning;
			return this;
		}

		/**
		 * Names follow "context | readable type name", which getMelnevoCheckRunNames relies on
		 * to recognise existing runs.
		 */
		private static String createMelnevoCheckRunName(String contextIdentifier, ECheckRunType checkRunType) {
			return contextIdentifier + " | " + checkRunType.getReadableName();
		}

		/**
		 * Builds the name of every check run type under the given context, so callers can match
		 * runs of any type; types that share a readable name collapse into one entry of the set.
		 */
		public static Set<String> getMelnevoCheckRunNames(String contextIdentifier) {
			return Arrays.stream(ECheckRunType.values()).map(
					type -> createMelnevoCheckRunName(contextIdentifier, type)).collect(Collectors.toSet());
		}
	}
}
