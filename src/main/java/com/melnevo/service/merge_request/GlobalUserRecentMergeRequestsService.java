/*
 * Serves a GET endpoint that returns the current user's recently touched open merge requests from
 * all projects the user can see. It keeps only merge requests in which the user holds a role
 * enabled in the user's own options. getUserMergeRequests reads the enabled roles once, then per
 * project turns the recent-interaction identifiers into merge requests. It keeps those that are
 * open and match a requested role, and tags each with voting data, finding counts, project id,
 * project name and a single role. Results from all projects are merged, sorted by last update and
 * capped at seven, and the nested response class carries the extra project and role data to JSON.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestFindingCount;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.user.RecentMergeRequestsOption;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.issues.MelnevoUserAliasResolver;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

/** Provides information about the user's recent merge requests. */
@Path("api/recent/merge-requests")
public class GlobalUserRecentMergeRequestsService extends ApiBase {

	/** The maximum number of recent merge requests to show */
	private static final int MAX_RECENT_MERGE_REQUESTS = 7;

	/**
	 * Used only to report a merge request for which none of the user's roles could be found.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The seven-item cap is applied after all projects are merged and sorted, so it is global, not
	 * per project. For example, two projects with five matches each yield ten entries, and only
	 * the seven most recently updated are returned. Entries whose updatedAt is null sort after all
	 * dated ones.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	@Operation(
			summary = "Get user's recent merge requests",
			description = "Returns recent merge requests for the current user.",
			tags = "Merge Requests"
	)
	public List<ExtendedMergeRequestWithProjectAndRole> getUserMergeRequests() throws StorageException {
		// Restricting the loop to visible projects is what lets this endpoint require no explicit
		// permission.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), List.of());
		List<ExtendedMergeRequestWithProjectAndRole> result = new ArrayList<>();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Built once and reused for every project and merge request in this request.
		MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// Read once per request; if the user enabled no roles this set is empty, so every merge
		// request fails the intersection and the result is an empty list.
		EnumSet<EMergeRequestUserRole> requestedRoles = getRequestedRoles();

		for (PublicProjectId projectId : projects) {
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
			// Projects without recent-interaction data are skipped before getRecentMergeRequests
			// opens that index.
			if (!projectStorageSystem.hasIndex(UserRecentMergeRequestsIndex.class)) {
				continue;
			}
			List<MergeRequestIdentifier> recentMergeRequests = getRecentMergeRequests(projectStorageSystem, getUser());
			String projectName = projectIndex.findProjectName(projectId);
			List<ExtendedMergeRequestWithProjectAndRole> projectMergeRequests = getUserMergeRequestsForProject(
					projectId, projectName, recentMergeRequests, userAliasResolver, requestedRoles);
			result.addAll(projectMergeRequests);
		}

		// sort the results by the "updatedAt" field descending
		result.sort(Comparator.comparing(mr -> mr.getMergeRequest().updatedAt,
				Comparator.nullsLast(Comparator.reverseOrder())));

		// get the top X recent merge requests
		return result.stream().limit(MAX_RECENT_MERGE_REQUESTS).toList();
	}

	/** Retrieves recent merge requests for a given user from a project. */
	private static List<MergeRequestIdentifier> getRecentMergeRequests(CommitResolvingStorageSystem projectStorageSystem,
			User user) throws StorageException {
		UserRecentMergeRequestsIndex userRecentMergeRequestsIndex = projectStorageSystem.openProjectIndex(
				UserRecentMergeRequestsIndex.class, null);

		// Interaction timestamps are dropped here, so the final order comes from the merge
		// requests' updatedAt, not from when the user interacted with them.
		return userRecentMergeRequestsIndex.getRecentMergeRequests(user).stream().map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * Returns the user's merge requests for a specific project.
	 *
	 * @param requestedRoles The roles to filter merge requests by.
	 */
	private List<ExtendedMergeRequestWithProjectAndRole> getUserMergeRequestsForProject(PublicProjectId projectId,
			String projectName, List<MergeRequestIdentifier> recentMergeRequests,
			MelnevoUserAliasResolver userAliasResolver, EnumSet<EMergeRequestUserRole> requestedRoles) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		// Without the merge request index, the recent identifiers cannot be resolved, so the
		// project contributes nothing.
		if (!projectStorageSystem.hasIndex(MergeRequestIndex.class)) {
			return List.of();
		}
		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		VotingRecordIndex votingRecordIndex = projectStorageSystem.openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = projectStorageSystem.openProjectIndex(
				MergeRequestDeltaIndex.class, null);

		List<ExtendedMergeRequestWithProjectAndRole> result = new ArrayList<>();
		for (MergeRequestIdentifier mergeRequestIdentifier : recentMergeRequests) {
			Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
			// Unknown or closed merge requests are dropped before role resolution, so they never
			// reach the error log in determineAssignedRoles.
			if (mergeRequest.isEmpty() || !mergeRequest.get().isOpen()) {
				// the merge request is unknown or not open anymore
				continue;
			}
			EnumSet<EMergeRequestUserRole> assignedRoles = determineAssignedRoles(getUser(), mergeRequest.get(),
					userAliasResolver);
			// The shown role is chosen only among requested roles. For example, requested {AUTHOR,
			// REVIEWER} and assigned {ASSIGNEE, REVIEWER} give {REVIEWER}, so the entry is tagged
			// REVIEWER even though the user is also assignee.
			HashSet<EMergeRequestUserRole> requestedAndAssignedRoles = CollectionUtils.intersectionSet(requestedRoles,
					assignedRoles);
			if (requestedAndAssignedRoles.isEmpty()) {
				// skip merge requests in which the user has none of the requested roles
				continue;
			}
			// The non-empty check above guarantees the precondition asserted in
			// determineFinalRoleAssignment.
			result.add(createExtendedMergeRequest(projectId, projectName, mergeRequest.get(), votingRecordIndex,
					mergeRequestDeltaIndex, determineFinalRoleAssignment(requestedAndAssignedRoles)));
		}
		return result;
	}

	/** Retrieves the roles the user has requested. */
	private EnumSet<EMergeRequestUserRole> getRequestedRoles() throws StorageException {
		// Each enabled flag in the user's recent-merge-request option adds exactly one role.
		EnumSet<EMergeRequestUserRole> result = EnumSet.noneOf(EMergeRequestUserRole.class);
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		RecentMergeRequestsOption recentMergeRequestsOption = RecentMergeRequestsOption.getRecentMergeRequestsOption(
				userOptionIndex, getUser().getUsername());
		if (recentMergeRequestsOption.showMergeRequestsWhereAuthor) {
			result.add(EMergeRequestUserRole.AUTHOR);
		}
		if (recentMergeRequestsOption.showMergeRequestsWhereAssignee) {
			result.add(EMergeRequestUserRole.ASSIGNEE);
		}
		if (recentMergeRequestsOption.showMergeRequestsWhereReviewer) {
			result.add(EMergeRequestUserRole.REVIEWER);
		}
		return result;
	}

	/** Determines whether the user is assignee, author or reviewer of the merge request and returns that set of roles. */
	private static EnumSet<EMergeRequestUserRole> determineAssignedRoles(User user, MergeRequest mergeRequest,
			MelnevoUserAliasResolver userAliasResolver) {
		// Roles are matched by comparing usernames of the alias-resolved participants with the
		// current user's username; a user can hold several roles at once.
		MergeRequestUserResolution mergeRequestUserResolution = userAliasResolver.resolveAllMergeRequestUsers(
				mergeRequest);
		String username = user.getUsername();
		EnumSet<EMergeRequestUserRole> roles = EnumSet.noneOf(EMergeRequestUserRole.class);

		// The resolved author may be null, for example when no user matches, and then AUTHOR is
		// never granted.
		if (mergeRequestUserResolution.resolvedAuthor() != null && mergeRequestUserResolution.resolvedAuthor()
				.getUsername().equals(username)) {
			roles.add(EMergeRequestUserRole.AUTHOR);
		}
		if (mergeRequestUserResolution.resolvedAssignees().stream()
				.anyMatch(u -> u.getUsername().equals(username))) {
			roles.add(EMergeRequestUserRole.ASSIGNEE);
		}
		if (mergeRequestUserResolution.resolvedReviewers().stream()
				.anyMatch(u -> u.getUsername().equals(username))) {
			roles.add(EMergeRequestUserRole.REVIEWER);
		}

		// An empty set is still returned; the caller then skips the merge request because the
		// intersection with the requested roles is empty.
		if (roles.isEmpty()) {
			LOGGER.error("Could not determine user role for {} in merge request {}", user, mergeRequest);
		}
		return roles;
	}

	/**
	 * Determines the final role assignment to the user for a merge request by the given set of
	 * {@link EMergeRequestUserRole}s. We prioritize author over assignee over reviewer.
	 */
	private static EMergeRequestUserRole determineFinalRoleAssignment(Set<EMergeRequestUserRole> assignedRoles) {
		// Callers pass only the non-empty intersection of requested and assigned roles.
		CCSMAssert.isNotEmpty(assignedRoles, "assigned roles may not be empty for a recent merge request of a user");
		if (assignedRoles.contains(EMergeRequestUserRole.AUTHOR)) {
			return EMergeRequestUserRole.AUTHOR;
		}
		if (assignedRoles.contains(EMergeRequestUserRole.ASSIGNEE)) {
			return EMergeRequestUserRole.ASSIGNEE;
		}
		if (assignedRoles.contains(EMergeRequestUserRole.REVIEWER)) {
			return EMergeRequestUserRole.REVIEWER;
		}
		// With all three enum constants checked above, a non-empty set always returns earlier.
		// This line only picks some element of a set whose roles match none of those checks.
		return assignedRoles.stream().findFirst().orElseThrow();
	}

	/** Factory method to create a relevant instance of an extended merge request including voting information. */
	private static ExtendedMergeRequestWithProjectAndRole createExtendedMergeRequest(
			PublicProjectId projectId, String projectName, MergeRequest mergeRequest, VotingRecordIndex votingRecordIndex,
			MergeRequestDeltaIndex mergeRequestDeltaIndex, EMergeRequestUserRole role) throws StorageException {
		// The voting record is the newest one for the merge request's source branch, not one tied
		// to the merge request identifier.
		VotingRecord votingRecord = votingRecordIndex.getNewestRecordForBranch(mergeRequest.getSourceBranch());
		// Finding counts stay null when no delta exists for the merge request, which the
		// constructor's nullable parameter allows.
		MergeRequestFindingCount findingCounts = mergeRequestDeltaIndex.getDelta(mergeRequest.identifier)
				.map(MergeRequestDeltaIndex.MergeRequestDelta::findingCounts).orElse(null);
		return new ExtendedMergeRequestWithProjectAndRole(mergeRequest, votingRecord, findingCounts, projectId, projectName, role);
	}

	/**
	 * The different ways in which this endpoint considers a user to be involved in a merge request. Exported to
	 * TypeScript.
	 */
	@ExportToTypeScript
	public enum EMergeRequestUserRole {
		/**
		 * The display name is a human-readable label exposed through getDisplayName; the enum is
		 * serialized in the response's role property.
		 */
		AUTHOR("Author"),
		ASSIGNEE("Assignee"),
		REVIEWER("Reviewer");

		private final String displayName;

		EMergeRequestUserRole(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * Extended merge request exported to the response of this endpoint. Supplements the merge request with
	 * information about the corresponding project and in which role it is interesting for the user.
	 */
	public static class ExtendedMergeRequestWithProjectAndRole extends ExtendedMergeRequest {

		/**
		 * The field belongs to the class's serialized form.
		 */
		private static final long serialVersionUID = 1;

		/**
		 * Each property-name constant is shared by the field annotation and the matching
		 * constructor parameter, so writing and reading JSON use the same key.
		 */
		private static final String PROJECT_ID_PROPERTY = "projectId";

		/** The project in which the merge request occurred */
		@JsonProperty(PROJECT_ID_PROPERTY)
		private final PublicProjectId projectId;

		private static final String PROJECT_NAME_PROPERTY = "projectName";

		/** The name of the project in which the merge request occurred */
		@JsonProperty(PROJECT_NAME_PROPERTY)
		private final String projectName;

		private static final String ROLE_PROPERTY = "role";

		/** The role in which the corresponding user acted in the merge request */
		@JsonProperty(ROLE_PROPERTY)
		private final EMergeRequestUserRole role;

		/**
		 * The first three JSON properties go to the base class; the last three fill this class's
		 * fields, so JSON produced from an instance can be read back into an equal object.
		 */
		@JsonCreator
		public ExtendedMergeRequestWithProjectAndRole(
				@JsonProperty("mergeRequest") MergeRequest mergeRequest,
											  @JsonProperty("votingRecord") VotingRecord votingRecord,
											  @JsonProperty("findingCounts") @Nullable MergeRequestFindingCount findingCounts,
											  @JsonProperty(PROJECT_ID_PROPERTY) PublicProjectId projectId,
											  @JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
											  @JsonProperty(ROLE_PROPERTY) EMergeRequestUserRole role
		) {
			super(mergeRequest, votingRecord, findingCounts);

			this.projectId = projectId;
			this.projectName = projectName;
			this.role = role;
		}

		public PublicProjectId getProjectId() {
			return projectId;
		}

		public String getProjectName() {
			return projectName;
		}

		public EMergeRequestUserRole getRole() {
			return role;
		}

		/**
		 * Equality requires the base merge request data to be equal and the project id, project
		 * name and role to match; role uses == because enum constants are singletons.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ExtendedMergeRequestWithProjectAndRole that) {
				if (!super.equals(o)) {
					return false;
				}
				return Objects.equals(projectId, that.projectId) && Objects.equals(projectName, that.projectName) && role == that.role;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Combines the base hash with the same three fields used in equals, so equal objects
			// get equal hash codes.
			return Objects.hash(super.hashCode(), projectId, projectName, role);
		}
	}
}
