/*
 * Handles flagging (blacklisting) of findings for API services: it reads flagged-finding infos
 * from the blacklist index at a commit, computes interval or merge-base deltas, and turns add or
 * remove requests into stored changes. A write first checks edit permissions per assessment color,
 * then checks server options when adding. It then builds one event per finding and wraps all
 * events into a single blacklist commit on the resolved branch, at a timestamp not yet used. That
 * commit goes into the staging index under a shared lock, and the change retriever is scheduled
 * for related projects. Reads open each index with a history option derived from the requested
 * commit.
 */
package com.melnevo.service.findings;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Index access, the current user, permissions and serviceInfo come from the inherited API base;
 * this class only combines them for blacklisting.
 */
public class FindingsBlacklistServiceBase extends ApiBase {

	/** Query parameter {@link EFindingBlacklistOperation}. */
	public static final String OPERATION_PARAMETER_NAME = "operation";

	/** Indicates that the user is trying to modify a not existing branch via the API. */
	protected static final String UNKNOWN_BRANCH_ERROR_DESCRIPTION = "Operation is performed on unknown branch.";

	protected static final String FINDING_PARAMETER_DESCRIPTION = "Id of the finding the information is requested for.";

	protected static final String OPERATION_PARAMETER_DESCRIPTION = "Request operation to perform (e.g. add or remove flagging information).";

	protected static final String BLACKLIST_TYPE_PARAMETER_DESCRIPTION =
			"The type of flagging (optional for an unflag operation, findings of both types will be unflagged)";

	protected static final String BLACKLIST_TYPE_PARAMETER_NAME = "type";

	protected static final String MERGE_BASE_KEY_PARAMETER_DESCRIPTION =
			"Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) merge-base info. Should be provided in case the finding delta is requested for a (possible) merge request. ";

	protected static final String MERGE_BASE_KEY_PARAMETER_NAME = "merge-base-cache-key";

	protected static final String FROM_PARAMETER_NAME = "from";

	/**
	 * The merge-base parameter name is concatenated in rather than repeated, so renaming that
	 * constant keeps this description in sync.
	 */
	protected static final String FROM_PARAMETER_DESCRIPTION =
			"Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) " +
					"merge. Must be present when \"" + MERGE_BASE_KEY_PARAMETER_NAME + "\" is provided.";

	protected static final String TO_PARAMETER_NAME = "to";

	protected static final String TO_PARAMETER_DESCRIPTION =
			"Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) " +
					"merge.";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Rejects a merge-base key without a start commit, because a merge-base delta needs both
	 * sides. It runs after a default-at-head start has been reset to null, so such a start
	 * combined with a key is rejected too.
	 */
	private static void validateFromAndMergeBaseKeyParameterCombination(
			String mergeBaseKey,
			UnresolvedCommitDescriptor from
	) throws BadRequestException {
		if (mergeBaseKey != null && from == null) {
			throw new BadRequestException(
					String.format("\"%s\" must be provided when \"%s\" is present.", FROM_PARAMETER_NAME,
							MERGE_BASE_KEY_PARAMETER_NAME));
		}
	}

	/**
	 * Returns the list of currently flagged findings between two states described by {@code from} and {@code to} of
	 * the same branch. The list can optionally be filtered to only return findings of a specified type.
	 * If a {@code mergeBaseKey} is given, the function returns the findings flagged on {@code from} since the cached
	 * merge base that are not flagged on {@code to}.
	 *
	 * @param mergeBaseKey key of a cached merge-base info, or null if only information about {@code from} and
	 *                     {@code to} should be returned.
	 * @param from         the start commit marking the beginning of the queried flagged findings interval. Will be ignored
	 *                     if it's
	 *                     considered default ({@link UnresolvedCommitDescriptor#isDefaultAtHead()} is true).
	 * @param to           the end commit marking the end of the interval to check for flagged findings.
	 * @param type         optional: the type of flagged findings to consider
	 * @throws StorageException Thrown if index can't be opened or read from
	 */
	protected @NonNull List<FindingBlacklistInfo> getBlacklistedFindings(@Nullable String mergeBaseKey,
			@Nullable UnresolvedCommitDescriptor from, @NonNull UnresolvedCommitDescriptor to,
			@Nullable EFindingBlacklistType type) throws StorageException {
		// Only the end commit is mandatory; the start commit and the merge-base key may both be
		// absent.
		CCSMAssert.isNotNull(to, () -> String.format("Expected \"%s\" to be not null", TO_PARAMETER_NAME));

		// A default-at-head start carries no real lower bound, so it is treated exactly like a
		// missing one (no delta, start timestamp -1).
		if (from != null && from.isDefaultAtHead()) {
			from = null;
		}
		validateFromAndMergeBaseKeyParameterCombination(mergeBaseKey, from);

		// Without a key, the result is the findings flagged at "to" minus those at "from". With a
		// key, the roles swap: the result is the findings flagged at "from" minus those at "to",
		// both counted since the cached merge base.
		UnresolvedCommitDescriptor source = from;
		UnresolvedCommitDescriptor target = to;
		if (mergeBaseKey != null) {
			source = to;
			target = from;
		}

		// Lower bound for both lists: the merge base or branch point when a key is given,
		// otherwise the start commit's timestamp, otherwise -1.
		long startTimestamp = getStartTimestamp(mergeBaseKey, source);

		List<FindingBlacklistInfo> flaggedFindings = getFilteredFindingBlacklistInfos(target, startTimestamp, type);
		// Source is null only without a key and without a usable start, so every flagged info at
		// the target with a timestamp of at least -1 is returned as is.
		if (source == null) {
			return flaggedFindings;
		}

		// Difference by finding ID. Example: the target yields A and B (timestamps at or after the
		// bound), and the source yields B. The result is [A], because B's ID also appears in the
		// source list.
		return new ArrayList<>(CollectionUtils.difference(FindingBlacklistInfo::getFindingId, flaggedFindings,
				getFilteredFindingBlacklistInfos(source, startTimestamp, type)));
	}

	private long getStartTimestamp(@Nullable String mergeBaseKey, @Nullable UnresolvedCommitDescriptor from) throws StorageException {
		// A merge-base key takes precedence over the start commit's own timestamp.
		if (mergeBaseKey != null) {
			return getTimestampOfMergeBase(mergeBaseKey);
		} else if (from != null) {
			return from.getTimestamp();
		}

		// -1 acts as "no lower bound" for the timestamp filter in
		// getFilteredFindingBlacklistInfos.
		return -1;
	}

	private long getTimestampOfMergeBase(@NonNull String mergeBaseKey) throws StorageException {
		// The merge-base cache is looked up by key; a missing entry is reported as HTTP 410 GONE,
		// not as a bad request.
		MergeBaseInfo mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null)
				.getValue(mergeBaseKey)
				.orElseThrow(() -> new WebApplicationException(
						String.format("No merge base info entry found for key \"%s\". Maybe the entry expired?", mergeBaseKey),
						Response.Status.GONE));
		// The branch point is preferred when present; the merge base is used only when no branch
		// point is recorded.
		return mergeBaseInfo.getBranchPoint().orElseGet(mergeBaseInfo::getMergeBase).getTimestamp();
	}

	/** Returns the list of IDs of the findings currently on the commit's blacklist. */
	protected List<String> getBlacklistedFindingIds(UnresolvedCommitDescriptor commit) throws StorageException {
		// IDs come in the order in which the index returns its values, with no type or timestamp
		// filter applied.
		Collection<FindingBlacklistInfo> blacklistInfos = getAllFindingBlacklistInfos(commit);
		return CollectionUtils.map(blacklistInfos, FindingBlacklistInfo::getFindingId);
	}

	/**
	 * Add the specified finding IDs to the blacklist or remove them.
	 *
	 * @param findingBlacklistRequestBody Finding IDs and additional info to add or remove.
	 * @param blacklistType               The type of finding to add/remove.
	 * @throws BadRequestException Thrown if request was not valid.
	 */
	protected void performBlacklistingOperation(UnresolvedCommitDescriptor commit,
			EFindingBlacklistOperation operation, FindingBlacklistRequestBody findingBlacklistRequestBody,
			EFindingBlacklistType blacklistType) throws StorageException, BadRequestException {
		// The same history option is used for every index opened in this request, so permission
		// checks and removals see the same commit state.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		// Permissions are checked for all requested findings before either branch runs, so a
		// missing permission aborts the request before any event is stored.
		checkEditBlacklistPermissions(trackedFindingsByIdIndex, findingBlacklistRequestBody.getFindingIds());

		if (operation == EFindingBlacklistOperation.REMOVE) {
			FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
			removeFindingsFromBlacklist(commit, findingBlacklistRequestBody.getFindingIds(), blacklistIndex,
					trackedFindingsByIdIndex, blacklistType);
		} else {
			// Removal may omit the type, which means a flagging of any type is removed; adding
			// must name the category to flag into.
			if (blacklistType == null) {

				throw new BadRequestException(
						"Request to flag finding without the specification of the flagging type: TOLERATION or FALSE_POSITIVE");
			}
			// Server-side restrictions are checked only for additions; removals are never blocked
			// by these options.
			checkAddRequestAgainstServerOption(findingBlacklistRequestBody, blacklistType);
			addFindingsToBlacklist(commit, findingBlacklistRequestBody, trackedFindingsByIdIndex, blacklistType);
		}
	}

	private void checkAddRequestAgainstServerOption(
			FindingBlacklistRequestBody findingBlacklistRequestBody,
			EFindingBlacklistType blacklistType
	) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		BlacklistingOption blacklistingOption = BlacklistingOption.getBlacklistingOption(serverOptionIndex);

		// When empty rationales are disabled, a request body without blacklist info fails with a
		// NullPointerException from requireNonNull rather than with this BadRequestException.
		if (blacklistingOption.disableEmptyRationale &&
				StringUtils.isEmpty(Objects.requireNonNull(findingBlacklistRequestBody.getBlacklistInfo()).getRationale())) {
			throw new BadRequestException("Non-empty rationale is required!");
		}

		// Each disabled category rejects only requests of its own type; the other type can still
		// be added.
		if (blacklistingOption.disableFalsePositives && blacklistType == EFindingBlacklistType.FALSE_POSITIVE) {
			throw new BadRequestException("Reporting of false positives is disabled for this instance!");
		}

		if (blacklistingOption.disableTolerations && blacklistType == EFindingBlacklistType.TOLERATION) {
			throw new BadRequestException("Reporting of tolerated findings is disabled for this instance!");
		}
	}

	/**
	 * Fetches the user resolved finding information of a finding with id {@code findingId} from the given commit
	 * blacklist. Returns null if there is no finding with such an id in the blacklist.
	 *
	 * @throws StorageException if the index can't be opened or read from
	 */
	@Nullable
	protected UserResolvedFindingBlacklistInfo getBlacklistedFindingInfo(String findingId,
			UnresolvedCommitDescriptor commit) throws StorageException {
		// The index is opened at the state selected by the commit's history option, not
		// necessarily at head.
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
		FindingBlacklistInfo blacklistInfo = blacklistIndex.getBlacklistInfo(findingId);
		if (blacklistInfo == null) {
			return null;
		}

		// The found info is wrapped as an ADD update, with user aliases resolved through a lookup
		// over the global storage system.
		return new UserResolvedFindingBlacklistInfo(blacklistInfo, EFindingBlacklistUpdateType.ADD,
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Get blacklist for the requested findings. */
	protected List<@NonNull FindingBlacklistInfo> getFlaggedFindingsInfos(List<String> findingIds,
			UnresolvedCommitDescriptor commit, @Nullable EFindingBlacklistType blacklistType) throws StorageException {
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
		// Entries for IDs that are not in the blacklist come back as null and are dropped, so the
		// result can be shorter than findingIds and does not line up with it by position.
		List<@NonNull FindingBlacklistInfo> findingBlacklistInfos =
				CollectionUtils.filterNullEntries(blacklistIndex.getBlacklistInfos(findingIds));

		// A null type keeps all entries; otherwise only those of exactly that type are kept.
		return findingBlacklistInfos.stream()
				.filter(blacklistInfo -> blacklistType == null || blacklistInfo.getType() == blacklistType).toList();
	}

	List<FindingBlacklistInfo> getFilteredFindingBlacklistInfos(UnresolvedCommitDescriptor endCommit, long startTimestamp,
			@Nullable EFindingBlacklistType type) throws StorageException {
		// An info is kept only if it matches the type (or the type is null) and its timestamp is
		// at or after the start. Example: with start 100, infos at 99 and 100 give only the one at
		// 100.
		return CollectionUtils.filter(getAllFindingBlacklistInfos(endCommit),
				findingBlacklistInfo -> (type == null || findingBlacklistInfo.getType() == type) && findingBlacklistInfo.getTimestamp() >= startTimestamp);
	}

	protected Collection<FindingBlacklistInfo> getAllFindingBlacklistInfos(UnresolvedCommitDescriptor commit) throws StorageException {
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
		return blacklistIndex.getAllBlacklistInfos().values();
	}

	protected void removeFindingsFromBlacklist(UnresolvedCommitDescriptor commit, List<String> findingIds,
			FindingBlacklistIndex blacklistIndex,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, EFindingBlacklistType blacklistType) throws StorageException, BadRequestException {
		// Events are only collected inside the loop; nothing is stored until the loop completes,
		// so a type mismatch on any finding discards the whole request.
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		for (String findingId : findingIds) {
			// A finding that is no longer flagged is skipped with a warning rather than failing
			// the batch.
			UserResolvedFindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
			if (blacklistInfo == null) {
				LOGGER.warn("Request to unflag finding " + findingId + ", but the finding is no longer flagged. Skipping.");
				continue;
			}
			// A type mismatch is checked only when a type was requested; it aborts the request
			// instead of skipping the finding.
			if (blacklistType != null && blacklistInfo.getInfo().getType() != blacklistType) {
				String requiredBlacklistTypeName = blacklistType.getReadableName();
				throw new BadRequestException(
						"Finding " + findingId + " is not of " + requiredBlacklistTypeName + " type. "
								+ "This endpoint can only remove findings of " + requiredBlacklistTypeName + " type.");
			}

			// A flagged finding that no longer exists in the tracking index is skipped, because
			// the event needs its message and path.
			TrackedFinding trackedFinding = trackedFindingsByIdIndex.getFinding(findingId);
			if (trackedFinding == null) {
				LOGGER.info("Request to unflag finding " + findingId + ", but the finding no longer exists. Skipping.");
				continue;
			}
			// The removed event carries the blacklist info currently stored for the finding, read
			// again from the passed index.
			blacklistEvents.add(FindingBlacklistEvent
					.createRemovedEvent(findingId, trackedFinding.getMessage(), getUser().getUsername(),
							trackedFinding.getLocation().getUniformPath(), blacklistIndex.getBlacklistInfo(findingId)));
		}
		// Called even when every finding was skipped, so a blacklist commit with an empty event
		// list can be created.
		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	private void addFindingsToBlacklist(UnresolvedCommitDescriptor commit,
			FindingBlacklistRequestBody findingBlacklistRequestBody,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, EFindingBlacklistType blacklistType) throws StorageException, BadRequestException {
		// The requested type is applied to the request's info if it has none; a body without any
		// blacklist info fails here with a NullPointerException.
		FindingBlacklistInfo blacklistInfo = FindingBlacklistInfo
				.ensureBlacklistTypeSet(Objects.requireNonNull(findingBlacklistRequestBody.getBlacklistInfo()), blacklistType);
		// An info that already names a different type than the one requested is rejected, so no
		// category can be written through the other one's request.
		if (blacklistInfo.getType() != blacklistType) {
			throw new BadRequestException(
					"Trying to add findings to " + Objects.requireNonNull(blacklistInfo.getType()).getReadableName()
							+ " flagging category. This endpoint provides flagging capabilities only for findings of "
							+ blacklistType.getReadableName() + " type.");
		}
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		// Unlike removal, an unknown finding ID aborts the whole addition with a StorageException
		// before any event is stored.
		for (String findingId : findingBlacklistRequestBody.getFindingIds()) {
			TrackedFinding trackedFinding = trackedFindingsByIdIndex.getFinding(findingId);
			if (trackedFinding == null) {
				throw new StorageException("Finding not found: " + findingId);
			}
			// Each finding gets its own clone of the shared info with its ID set, so the events do
			// not share one info instance.
			blacklistEvents.add(FindingBlacklistEvent
					.createAddedEvent(findingId, trackedFinding.getMessage(),
							blacklistInfo.cloneWithNewFindingId(findingId), getUser().getUsername(),
							trackedFinding.getLocation().getUniformPath()));
		}
		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	/**
	 * Creates a blacklist commit with the given events on the commit's branch (or the default branch), stores it and
	 * schedules the change retriever.
	 */
	private void createBlackListCommitAndSchedule(UnresolvedCommitDescriptor commit,
			List<FindingBlacklistEvent> blacklistEvents)
			throws BadRequestException, StorageException {
		// A null commit or a commit without a branch name falls back to the default branch.
		String branchName = null;
		if (commit != null) {
			branchName = commit.getBranchName();
		}
		if (branchName == null) {
			branchName = getDefaultBranchName();
		}
		// The branch must already have at least one commit; otherwise the request is rejected as
		// targeting an unknown branch.
		Optional<ParentedCommitDescriptor> latestCommit = openCommitDescriptorIndex().getLatestCommitForBranch(branchName);
		if (latestCommit.isEmpty()) {
			throw new BadRequestException("Performing flagging on unknown branch: " + branchName);
		}
		// The lock is named after this class, so every caller using the same lock provider
		// serializes timestamp selection and storage. Without it, two requests could pick the same
		// free timestamp and one commit would overwrite the other.
		Lock lock = serviceInfo.getLockProvider().obtainLock(FindingsBlacklistServiceBase.class.getSimpleName());
		lock.lock();
		try {
			// The search starts at the current wall-clock time in milliseconds.
			long timestamp = findNextUnusedTimestamp(branchName, DateTimeUtils.millisNow());
			FindingBlacklistCommit findingBlacklistCommit =
					new FindingBlacklistCommit(new CommitDescriptor(branchName, timestamp), blacklistEvents);
			storeFindingBlacklistCommitAndScheduleChangeRetriever(findingBlacklistCommit);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Schedule change retriever for this project and all related projects for the new commit. This will propagate
	 * changes in the base project to all related projects.
	 */
	private void storeFindingBlacklistCommitAndScheduleChangeRetriever(
			FindingBlacklistCommit findingBlacklistCommit) throws StorageException {
		CommitDescriptor blackListCommit = findingBlacklistCommit.getCommit();
		// The staging index reads at head and writes at the new commit's branch and timestamp, so
		// the stored commit info is filed under exactly that commit.
		FindingBlacklistStagingIndex blacklistStagingIndex =
				openProjectIndex(FindingBlacklistStagingIndex.class, HistoryAccessOption
						.readHeadWriteTimestamp(blackListCommit.getBranchName(), blackListCommit.getTimestamp()));
		blacklistStagingIndex.setCommitInfo(findingBlacklistCommit);
		// Scheduling happens only after the commit info is stored, so a triggered retriever can
		// already see the new staging commit.
		scheduleChangeRetriever();
	}

	private void scheduleChangeRetriever() throws StorageException {
		InternalProjectId currentInternalId = serviceInfo.getInternalId();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// One externally started change-retriever trigger is scheduled for each project ID that
		// the project index lists as related to the current internal ID.
		for (InternalProjectId project : projectIndex.getRelatedInternalProjectIds(currentInternalId)) {
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(serviceInfo.getIndexLayer(), project,
					FindingBlacklistChangeRetriever.class);
		}
	}

	/**
	 * Find the next timestamp that can be used as id of a commit on {@code branchName} without overwriting an
	 * existing commit.
	 */
	private long findNextUnusedTimestamp(String branchName, long timestamp) throws StorageException {
		// Free timestamps are checked in the staging branching layer, the same store into which
		// the new commit is written.
		IBranchingLayer blacklistStagingBranchingLayer = openBranchingLayerInProject("finding-blacklist-staging",
				FindingBlacklistStagingIndex.class);
		// The timestamp advances one millisecond at a time. Example: now=1000 with commits at 1000
		// and 1001 yields 1002.
		while (blacklistStagingBranchingLayer.commitExists(branchName, timestamp)) {
			timestamp++;
		}
		return timestamp;
	}

	private void checkEditBlacklistPermissions(TrackedFindingsByIdIndex trackedFindingsByIdIndex, List<String> findingIds)
			throws StorageException {
		// Unknown IDs come back as null and are dropped here, so they need no permission; addition
		// rejects them later and removal skips them.
		List<TrackedFinding> findings = trackedFindingsByIdIndex.getFindings(findingIds).stream().filter(Objects::nonNull).toList();
		for (TrackedFinding finding : findings) {
			// A finding without an assessment fails with a NullPointerException. RED and YELLOW
			// need their own edit permission, and other colors need no extra check.
			switch (Objects.requireNonNull(finding.getAssessment())) {
				case RED:
					getPermissions().checkEditRedBlacklistFindings();
					break;
				case YELLOW:
					getPermissions().checkEditYellowBlacklistFindings();
					break;
			}
		}
	}
}
