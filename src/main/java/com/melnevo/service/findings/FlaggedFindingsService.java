/*
 * Serves the flagging (blacklist) data of a project's findings over REST, and lets callers flag or
 * unflag findings. Most endpoints pass their resolved query parameters to inherited helpers. The
 * interval endpoint compares the flaggings at two commits and joins the changed ones to the
 * tracked findings at the later commit. The pending endpoint scans staging-index commits that are
 * newer than the last actual commit, newest first. The spec item variants collect flaggings across
 * every branch that `SpecItemUtils` reports as a possible spec item branch.
 */
package com.melnevo.service.findings;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.IStorageIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;

/** Returns flagged findings */
@Path("api/projects/{project}/findings/flagged")
public class FlaggedFindingsService extends FindingsBlacklistServiceBase {

	/**
	 * @summary Get flagged findings
	 * @description Returns all flagged findings for a given project.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagged findings", description = "Returns all flagged findings for a given project.", tags = {
			"Findings"
	})
	public List<FindingBlacklistInfo> getFlaggedFindings(
			@Parameter(description = "Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) merge-base info. "
					+ "Should be provided in case the finding delta is requested for a (possible) merge request. ") @QueryParam("merge-base-cache-key") String mergeBaseKey,
			@Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. " + "Must be present when \"merge-base-cache-key\" is provided.") @QueryParam("from") UnresolvedCommitDescriptor from,
			@Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true) @QueryParam("to") UnresolvedCommitDescriptor to,
			@Parameter(description = "If this is true, only spec item findings are to be shown.") @QueryParam(value = "only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
			throws StorageException {
		// The from and to param is necessary in order to only return those spec
		// item findings that are created during the
		// range of the spec item commits.
		if (onlySpecItemFindings) {
			// In spec item mode `mergeBaseKey` is ignored, and `from` is required because its
			// branch and timestamp are read directly.
			return getFlaggedSpecItemFindingInfos(from, to);
		}

		// The trailing `null` is passed through unchanged to the inherited query, which applies
		// the merge-base and interval handling.
		return getBlacklistedFindings(mergeBaseKey, from, to, null);
	}

	/**
	 * @summary Get flagged findings including of findings created outside the interval
	 * @description Returns all flagged findings for a given project. In
	 * comparison to the other methods this also includes flaggings that
	 * were created outside the interval but changed in the interval. This
	 * affects flagging changes of findings that were created outside the
	 * interval.
	 */
	@GET
	@Path("including-outside-interval")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagged findings including of findings created outside the interval", description =
			"Returns all flagged findings for a given project. " + "In comparison to the other methods this also includes " +
					"flaggings that were created outside the interval but changed in the interval. " + "This affects flagging " +
					"changes of findings that were created outside the interval.", tags = { "Findings" })
	public List<ExtendedTrackedFinding> getFlaggedFindingsIncludingOutsideInterval(
			@Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. " + "Must be present when \"merge-base-cache-key\" is provided.") @QueryParam("from") UnresolvedCommitDescriptor from,
			@Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true) @QueryParam("to") UnresolvedCommitDescriptor to)
			throws StorageException {

		// The resolved end commit supplies the branch for the retriever and the commit at which
		// tracked findings are read.
		CommitDescriptor resolvedTo = resolve(to);
		// Full flagging snapshots at both ends of the interval. This is how flaggings created
		// before `from` but changed later still show up. For example, finding F tolerated at
		// `from` and marked false positive at `to` differs in type, so F is kept.
		Collection<FindingBlacklistInfo> fromFindings = getAllFindingBlacklistInfos(from);
		Collection<FindingBlacklistInfo> toFindings = getAllFindingBlacklistInfos(to);

		// Keeps flaggings present at "to" that are absent at "from" or differ there in type or
		// rationale, keyed by finding id so the later step can attach each flagging to its tracked
		// finding.
		Map<String, FindingBlacklistInfo> difference =
				CollectionUtils.difference(
						info -> Arrays.asList(info.getFindingId(), info.getType(), info.getRationale()), toFindings,
						fromFindings).stream()
						.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));

		// One calculation context is built here and reused in the final conversion, so retrieval
		// and enrichment work on the same project, storage and index layer.
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(), getIndexLayer());
		// The retriever is bound to the end commit's branch, so findings are looked up on that
		// branch only.
		IFindingsRetriever findingsRetriever =
				IFindingsRetriever.getFindingsRetriever(false, false, resolvedTo.getBranchName(), calculationInfo);

		// Findings the retriever cannot produce at `resolvedTo` come back as null and are filtered
		// out. Their flaggings then appear in no result, even though they remain in `difference`.
		List<TrackedFinding> flaggedFindings =
				CollectionUtils.filter(findingsRetriever.getFindings(
						difference.values().stream().map(FindingBlacklistInfo::getFindingId).toList(), resolvedTo),
						Objects::nonNull);

		// Each tracked finding is paired with its flagging by finding id through the `difference`
		// map.
		return ExtendedTrackedFindingUtils.fromTrackedFindings(flaggedFindings, calculationInfo, difference);
	}

	/**
	 * @summary Gets flagging information for a finding.
	 * @description Returns the flagging information for the finding with
	 * given identifier.
	 * @response.204.x.description If there is no flagging information for
	 * this finding
	 */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Gets flagging information for a finding.", description = "Returns the flagging information for the finding with given identifier.", tags = {
			"Findings"
	})
	@ApiResponse(responseCode = "204", description = "If there is no flagging information for this finding")
	public UserResolvedFindingBlacklistInfo getFlaggedFindingInfo(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
			@Parameter(description = "This parameter can be used to pass a "
					+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		// Passes the id and commit to the inherited single-finding lookup. A null result leads to
		// the 204 response declared above.
		return getBlacklistedFindingInfo(findingId, commit);
	}

	/**
	 * @summary Get identifiers of flagged findings
	 * @description Returns identifiers of all flagged findings for a given
	 * project.
	 */
	@GET
	@Path("ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get identifiers of flagged findings", description = "Returns identifiers of all flagged findings for a given project.", tags = {
			"Findings"
	})
	public List<String> getFlaggedFindingIds(@Parameter(description = "This parameter can be used to pass a "
			+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Returns the ids of the flaggings visible at the requested commit, as computed by the
		// inherited helper.
		return getBlacklistedFindingIds(commit);
	}

	/**
	 * @summary Get flagging information for findings.
	 * @description Returns flagging information for the given findings.
	 * @response.400.x.description If one of the filter options is invalid.
	 */
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagging information for findings.", description = "Returns flagging information for the given findings.", tags = {
			"Findings"
	}, responses = {
			@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")
	})
	public List<@NonNull FindingBlacklistInfo> getFlaggedFindingsInfos(
			@RequestBody List<String> findingIds,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a "
					+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@Parameter(description = "If this is true, only spec item findings are to be shown.") @QueryParam(value =
					"only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
			throws BadRequestException, StorageException {

		// In spec item mode the given ids are looked up on every possible spec item branch rather
		// than only on the commit's branch.
		if (onlySpecItemFindings) {
			// Here `commit` plays the role of `from` in the overload below: its branch selects the
			// candidate branches and its timestamp is applied to each of them.
			return getFlaggedSpecItemFindingInfos(findingIds, commit);
		}
		// The general path passes `null` as the third argument, as `getFlaggedFindings` does.
		return getFlaggedFindingsInfos(findingIds, commit, null);
	}

	/**
	 * @summary Flags/unflags findings
	 * @description Flags/unflags the given findings with the given flagging
	 * type.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_8_5_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Flags/unflags findings", description = "Flags/unflags the given findings with the given flagging type.", responses = {
			@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to the flagged findings.")
	}, tags = {
			"Findings"
	})
	public void flagFindings(@Parameter(description = "This parameter can be used to pass a "
			+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Request operation to perform (e.g. add or remove flagging information).", required = true) @QueryParam("operation") EFindingBlacklistOperation operation,
			@Parameter(description = "The type of flagging (optional for an unflag operation, findings of both types will be " +
					"unflagged)") @QueryParam("type") EFindingBlacklistType blacklistType,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException {
		// `blacklistType` may be null for an unflag request, and the inherited operation receives
		// it unchanged.
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody, blacklistType);
	}

	/**
	 * @summary Get pending finding exclusions
	 * @description Returns any pending finding exclusions for the given
	 * commits, or null
	 */
	@GET
	@Path("{finding}/pending")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get pending finding exclusions", description =
			"Returns any pending finding exclusions for the " + "given commits, or null", tags = {
			"Findings",
	})
	public UserResolvedFindingBlacklistInfo getPendingFindingExclusion(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a "
					+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Only staging commits that are newer than the last actual commit at or before the
		// requested one count as pending. They arrive newest first.
		List<CommitDescriptor> unprocessedCommits = resolveUnprocessedBranchingLayerCommits(resolve(commit),
				FindingBlacklistStagingIndex.class);
		// When nothing is pending the method returns null, which JAX-RS sends as an empty 204
		// response.
		if (unprocessedCommits.isEmpty()) {
			return null;
		}

		// Because the list is ordered newest first, the first commit holding a usable event for
		// the finding wins.
		for (CommitDescriptor unprocessedCommit : unprocessedCommits) {
			// Each staging commit is opened at exactly its own timestamp, so its own commit info
			// is read.
			FindingBlacklistCommit commitInfo = openProjectIndex(FindingBlacklistStagingIndex.class,
					HistoryAccessOption.readCommit(unprocessedCommit)).getCommitInfo();
			// A staging commit that carries no commit info cannot hold events, so the search moves
			// on to the next older commit.
			if (commitInfo == null) {
				continue;
			}
			// This could be improved performance wise but it probably does not
			// matter because
			// the section of not processed commits should not be that big
			Optional<FindingBlacklistEvent> lastEventForFindingId =
					commitInfo.getBlacklistEvents().stream().filter(event -> event.getFindingId().equals(findingId))
							.findAny();
			// A matching event without blacklist info does not end the search, so older pending
			// commits are still examined.
			if (!lastEventForFindingId.isEmpty() && !lastEventForFindingId.get().getBlacklistInfo().isEmpty()) {
				// The event's blacklist info and type are wrapped together with an alias lookup
				// built from global storage, so that the stored user can be resolved for the
				// response.
				return new UserResolvedFindingBlacklistInfo(lastEventForFindingId.get().getBlacklistInfo().get(),
						lastEventForFindingId.get().getType(),
						UserAliasLookup.createInstance(getGlobalStorageSystem()));
			}
		}
		// No pending commit held a matching event with blacklist info.
		return null;
	}

	/**
	 * Lists the commits of `indexClass`'s branching layer on the head's branch that come after the
	 * last actual commit at or before `headCommit`, newest first.
	 */
	private List<CommitDescriptor> resolveUnprocessedBranchingLayerCommits(
			CommitDescriptor headCommit,
			Class<? extends IStorageIndex> indexClass) throws StorageException {
		// The timestamp of the newest actual commit at or before the head serves as the cut-off.
		// If there is none, the cut-off is 0, so every branch commit with a positive timestamp
		// qualifies.
		long timestamp = openProjectIndex(CommitDescriptorIndex.class, null).
				getFirstActualCommitBeforeOrAt(headCommit, 0L).
				map(CommitDescriptor::getTimestamp).
				orElse(0L);

		// Example: with a cut-off of 1000 and layer commits at 900, 1200 and 1500, the comparison
		// is strict, so 900 is dropped and the result is [1500, 1200].
		return getProjectStorageSystem()
				.openBranchingLayer(indexClass)
				.getCommitInfosForBranch(headCommit.getBranchName()).stream()
				.filter(commit -> commit.getTimestamp() > timestamp)
				.map(commit -> new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()))
				.sorted(Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed())
				.toList();
	}

	/**
	 * Interval form: collects spec item flaggings up to `to` on all candidate branches, then
	 * removes those already present at `from`.
	 */
	@SuppressWarnings("null")
	private @NonNull List<FindingBlacklistInfo> getFlaggedSpecItemFindingInfos(UnresolvedCommitDescriptor from,
																			   UnresolvedCommitDescriptor to) throws StorageException {

		// Candidate branches are derived from the source branch of `from`.
		Set<String> branches =
				SpecItemUtils.getPossibleSpecItemBranches(from.getBranchName(), serviceInfo.getPrimaryPublicId(),
						serviceInfo.getIndexLayer());

		// also add actual branch of specitem analysis in order to support prerelease/main branch
		branches.add(to.getBranchName());

		// Results from all branches are concatenated into this list before the id-based difference
		// is taken.
		List<FindingBlacklistInfo> flaggedFindings = new ArrayList<>();
		for (String branch : branches) {
			// Every candidate branch is read at the end timestamp `to`.
			UnresolvedCommitDescriptor target = new UnresolvedCommitDescriptor(branch, to.getTimestamp());
			// The start timestamp is used as the lower bound of the filter on every branch.
			List<FindingBlacklistInfo> flaggedFindingsForBranch =
					getFilteredFindingBlacklistInfos(target, from.getTimestamp(), null);
			flaggedFindings.addAll(flaggedFindingsForBranch);
		}
		// Removes any finding id that is already flagged at `from`. For example, if the branches
		// yield A and B and `from` yields B, only A's flagging is returned.
		return new ArrayList<>(CollectionUtils.difference(FindingBlacklistInfo::getFindingId,
				flaggedFindings, getFilteredFindingBlacklistInfos(from, from.getTimestamp(),
						null)));
	}

	/**
	 * Id form: reads the flaggings of the given ids on each candidate spec item branch at the
	 * timestamp of `from`. Unlike the interval form, it does not add the commit's own branch.
	 */
	@SuppressWarnings("null")
	private @NonNull List<FindingBlacklistInfo> getFlaggedSpecItemFindingInfos(List<String> findingIds,
																			   UnresolvedCommitDescriptor from) throws StorageException {
		Set<String> branches =
				SpecItemUtils.getPossibleSpecItemBranches(from.getBranchName(), serviceInfo.getPrimaryPublicId(),
						serviceInfo.getIndexLayer());

		// No deduplication is done, so an id flagged on two branches contributes two entries.
		List<FindingBlacklistInfo> result = new ArrayList<>();
		for (String branch : branches) {
			// Each candidate branch is paired with the single requested timestamp.
			UnresolvedCommitDescriptor commit = new UnresolvedCommitDescriptor(branch, from.getTimestamp());
			FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
					determineHistoryOption(commit));

			// Entries for ids that have no flagging on this branch are null and are dropped.
			List<FindingBlacklistInfo> values =
					blacklistIndex.getBlacklistInfos(findingIds).stream().filter(Objects::nonNull).toList();
			result.addAll(values);
		}
		return result;
	}

}
