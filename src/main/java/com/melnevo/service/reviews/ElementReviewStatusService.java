/*
 * Serves the REST endpoint that reads and records the review status of one code element. A GET
 * request combines the element's stored review status with the dominant traffic-light color of its
 * "Review Rating" metric, both read at the history point given by the optional commit parameter. A
 * stored status at or before the project's review baseline counts as no status. The stored
 * last-change user is resolved to a User. A POST request writes a review commit at the current
 * time on the requested or default branch, then schedules the ElementReviewChangeRetriever
 * trigger.
 */
package com.melnevo.service.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assessment.Assessment;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** Retrieves and sets the review status of a code element. */
@Path("api/projects/{project}/{uniformPath}/review-status")
public class ElementReviewStatusService extends ApiBase {

	/**
	 * Returns null, which JAX-RS sends as 204 No Content, when the project has no
	 * "element-review-uploads" index or the path is not a code path. It also returns null when
	 * determineRating finds no rating value.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get review status", description = "Allows to retrieve the review status for a file.", tags = {
			"Source Code" }, responses = {
					@ApiResponse(responseCode = "204", description = "The review feature is not enabled.") })
	public AssessedReviewStatus getReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be retrieved") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided." + " This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Both checks run before any index is opened or any user is looked up, so a disabled
		// feature costs nothing further.
		if (!getProjectStorageSystem().hasIndex("element-review-uploads") || !uniformPath.isCodePath()) {
			return null;
		}
		// The lookup maps the user name stored with the review status to a User object from global
		// storage.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return determineRating(uniformPath, commit, userAliasLookup).orElse(null);
	}

	/**
	 * The status index and the metric rating are read at the same history option, derived from the
	 * optional commit. The result is empty only when a metric entry exists but holds no rating
	 * value. A missing entry still yields an UNKNOWN assessment.
	 */
	private Optional<AssessedReviewStatus> determineRating(UniformPath uniformPath,
			UnresolvedCommitDescriptor commit, UserAliasLookup userAliasLookup) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ElementReviewStatusIndex reviewStatusIndex = openProjectIndex(ElementReviewStatusIndex.class,
				historyAccessOption);
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The baseline is read from the current project options, not at the requested history
		// point.
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);

		ElementReviewStatus reviewStatus = reviewStatusIndex.getReviewStatus(uniformPath);
		// Example: with a baseline of 1000, a status stamped 1000 is dropped and reported as NONE,
		// while one stamped 1001 is kept.
		if (reviewStatus != null && reviewStatus.getTimestamp() <= baseline) {
			reviewStatus = null;
		}
		Optional<Assessment> reviewRating = getReviewRating(uniformPath, historyAccessOption);
		if (reviewRating.isEmpty()) {
			return Optional.empty();
		}

		User lastChangeUser = null;
		// The user is resolved only for a status that passed the baseline check. An alias that
		// cannot be resolved leaves the user null.
		if (reviewStatus != null) {
			lastChangeUser = userAliasLookup.resolveUser(reviewStatus.getLastChangeUser()).orElse(null);
		}

		return Optional.of(getAssessedReviewStatus(reviewStatus, reviewRating.get(), lastChangeUser));
	}

	/**
	 * With no stored status, the result is NONE with the rating's color. A status other than
	 * REWORK combined with a RED rating becomes UNREVIEWED_CHANGES in RED, dropping the stored
	 * status and its user. Otherwise the stored status, color and user are kept. For example,
	 * REWORK with RED stays REWORK.
	 */
	@NotNull
	private static AssessedReviewStatus getAssessedReviewStatus(ElementReviewStatus reviewStatus, Assessment assessment,
			User lastChangeUser) {
		if (reviewStatus == null) {
			return new AssessedReviewStatus(EReviewStatus.NONE, assessment.getDominantColor());
		}
		if (reviewStatus.getStatus() != EReviewStatus.REWORK
				&& assessment.getDominantColor() == ETrafficLightColor.RED) {
			return new AssessedReviewStatus(EReviewStatus.UNREVIEWED_CHANGES, ETrafficLightColor.RED);
		}
		return new AssessedReviewStatus(reviewStatus, assessment.getDominantColor(), lastChangeUser);
	}

	private Optional<Assessment> getReviewRating(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The retrieval strategy is chosen by the type of the uniform path and runs with the
		// current user.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		MetricDirectoryEntry metricDirectoryEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				historyAccessOption);
		// A missing metric entry gives an UNKNOWN color instead of an empty result, so the caller
		// still builds a status.
		if (metricDirectoryEntry == null) {
			return Optional.of(new Assessment(ETrafficLightColor.UNKNOWN));
		}
		// The schema is read at the same history option as the entry before looking up the value
		// position of "Review Rating".
		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema(historyAccessOption);
		// ofNullable turns an entry without a rating value into an empty result, which the GET
		// endpoint reports as null.
		return Optional.ofNullable(metricDirectoryEntry
				.getValueWithoutNullAssert(schema.getValuePosition("Review Rating")));
	}

	/**
	 * Only the branch of the commit parameter is used. The upload is stamped with the current
	 * server time, and its timestamp part is ignored.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Set review status", description = "Allows to retrieve the review status for a file.", tags = {
			"Source Code" })
	public void setReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be changed") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided." + " This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) ReviewUploadInfo uploadInfo) throws StorageException {
		User user = getUser();
		String branch = null;
		if (commit != null) {
			branch = commit.getBranchName();
		}
		// Falls back to the default branch both when no commit is given and when the commit
		// carries no branch name.
		if (branch == null) {
			branch = getDefaultBranchName();
		}
		long currentTime = System.currentTimeMillis();
		CommitDescriptor uploadCommit = new CommitDescriptor(branch, currentTime);
		// The index is opened to read the head of the branch and to write at the upload timestamp.
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class, HistoryAccessOption
				.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
		uploadIndex.setCommitInfo(new ElementReviewCommit(uploadCommit, user.getUsername(), uniformPath.toString(),
				uploadInfo.getReviewStatus()));

		// The trigger is scheduled only after the commit info has been written to the upload
		// index.
		scheduleChangeRetriever();
	}

	private void scheduleChangeRetriever() throws StorageException {
		// The scheduler receives this service's index layer and internal project id together with
		// the retriever class.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(serviceInfo.getIndexLayer(),
				serviceInfo.getInternalId(), ElementReviewChangeRetriever.class);
	}

	/** Contains the review upload information. */
	public static class ReviewUploadInfo {

		/**
		 * One constant names the JSON property for both the field and the creator parameter, so
		 * reading and writing use the same key.
		 */
		private static final String REVIEW_STATUS_PROPERTY = "reviewStatus";

		@SuppressWarnings("unused")
		@JsonProperty(REVIEW_STATUS_PROPERTY)
		private final EReviewStatus reviewStatus;

		/** Constructor. */
		@JsonCreator
		public ReviewUploadInfo(@JsonProperty(REVIEW_STATUS_PROPERTY) EReviewStatus reviewStatus) {
			this.reviewStatus = reviewStatus;
		}

		/**
		 * This getter is private but is still reachable from the enclosing service, which reads
		 * the uploaded status through it.
		 */
		private EReviewStatus getReviewStatus() {
			return this.reviewStatus;
		}

		@Override
		public String toString() {
			return reviewStatus.name();
		}
	}

	/** A review status assessed with a traffic light color. */
	public static class AssessedReviewStatus {
		/**
		 * Unwrapping places the status's own JSON properties at top level, beside "color" and
		 * "resolvedLastChangeUser".
		 */
		@JsonUnwrapped
		private final ElementReviewStatus status;
		@JsonProperty("color")
		private final ETrafficLightColor color;

		@JsonProperty("resolvedLastChangeUser")
		private final @Nullable User resolvedLastChangeUser;

		private AssessedReviewStatus(ElementReviewStatus status, ETrafficLightColor color,
				@Nullable User resolvedLastChangeUser) {
			this.status = status;
			this.color = color;
			this.resolvedLastChangeUser = resolvedLastChangeUser;
		}

		/**
		 * Used when there is no stored status. It builds a fresh ElementReviewStatus from the
		 * status alone, passing null and -1, and leaves the resolved user null.
		 */
		private AssessedReviewStatus(EReviewStatus status, ETrafficLightColor color) {
			this.status = new ElementReviewStatus(status, null, -1L);
			this.color = color;
			this.resolvedLastChangeUser = null;
		}
	}

}
