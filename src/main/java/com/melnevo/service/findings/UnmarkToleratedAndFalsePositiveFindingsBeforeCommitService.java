/*
 * DELETE endpoint that removes every toleration flagging visible at the given commit, and also
 * every false-positive flagging when the query flag is set. It reads all flaggings from the
 * blacklist index at that commit and splits their finding ids by type. It then removes each group
 * with its own type, using the tracked-findings index opened at the same commit, and returns the
 * removed ids.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The service allows to unmark tolerated and false positive findings that were
 * marked before the given commit.
 */
@Path("api/projects/{project}/findings/unmark-before-commit")
public class UnmarkToleratedAndFalsePositiveFindingsBeforeCommitService extends FindingsBlacklistServiceBase {

	/**
	 * Shared with the OpenAPI parameter annotation below, so the published description matches the
	 * endpoint's behavior.
	 */
	private static final String UNMARK_FALSE_POSITIVES_PARAMETER_DESCRIPTION = "Whether false positive findings should "
			+ "be unmarked as well. If not specified, only tolerated findings will be unmarked.";
	public static final String UNMARK_FALSE_POSITIVES_PARAMETER_NAME = "unmark-false-positives";

	/**
	 * Unmarks all tolerated and false positive findings that were marked before
	 * the given commit. Unmarking false positives can be controlled with
	 * {@value #UNMARK_FALSE_POSITIVES_PARAMETER_NAME}.
	 * 
	 * @return ids of unmarked findings
	 */
	@DELETE
	@RequiresProjectPermission({
			EProjectPermission.VIEW,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS
	})
	@Operation(summary = "Unmark tolerated/false positive findings before given commit.", description = "Unmark " +
			"all tolerated/false positive findings that were marked before the given commit. Also returns the ids of " +
			"the unmarked findings.", responses = @ApiResponse(responseCode = "400", description = "Operation is " +
			"performed on unknown branch."), tags = {
			"Findings"
	})
	public List<String> unmarkToleratedAndFalsePositiveFindingsBeforeCommit(
			@Parameter(description = "This parameter can be used to pass a "
					+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = UNMARK_FALSE_POSITIVES_PARAMETER_DESCRIPTION) @QueryParam(UNMARK_FALSE_POSITIVES_PARAMETER_NAME) boolean isUnmarkFalsePositives)
			throws StorageException {
		// One history option serves both indexes, so the flaggings and the tracked findings are
		// read at the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);

		List<String> toleratedFindings = new ArrayList<>();
		List<String> falsePositiveFindings = new ArrayList<>();

		// Flaggings of other types are never collected. A false positive is also skipped when
		// `isUnmarkFalsePositives` is false, because it then falls to the `TOLERATION` test and
		// fails it.
		for (FindingBlacklistInfo blacklistInfo : blacklistIndex.getAllBlacklistInfos().values()) {
			if (isUnmarkFalsePositives && blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
				falsePositiveFindings.add(blacklistInfo.getFindingId());
			} else if (blacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
				toleratedFindings.add(blacklistInfo.getFindingId());
			}
		}

		// Opened only now, after the ids are collected, and passed to each removal call below.
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);
		// Tolerated findings are removed first. If the flag was off, the false-positive call then
		// receives an empty list.
		removeFindingsFromBlacklist(commit, toleratedFindings, blacklistIndex, trackedFindingsByIdIndex,
				EFindingBlacklistType.TOLERATION);
		removeFindingsFromBlacklist(commit, falsePositiveFindings, blacklistIndex, trackedFindingsByIdIndex,
				EFindingBlacklistType.FALSE_POSITIVE);

		// Tolerated ids come first, followed by false-positive ids, in the order in which the
		// index returned them.
		return Stream.concat(toleratedFindings.stream(), falsePositiveFindings.stream()).toList();
	}

}
