/*
 * Exposes two read-only, project-scoped endpoints that need view permission. The POST lookup opens
 * the tracked findings index at an exact commit and fetches the findings for every entry's path in
 * one call. It then pairs each request entry with its findings by position and narrows them by
 * check id and location, and by message only when that still leaves more than one. The GET
 * endpoint builds a Bloom filter of finding IDs from a branch-agnostic index and returns null when
 * the index has none.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.FindingLookupEntry;
import com.melnevo.index.tracking.FindingLookupRequest;
import com.melnevo.index.tracking.FindingLookupResult;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * API for retrieving tracked finding IDs based on the location, check ID, and message.
 */
@Path("api/projects/{project}/findings-lookup/")
public class FindingLookupService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding id based on location", description = "Looks up tracked finding IDs for the given entries "
			+ "(check id, location, and message) at the specified commit. For each request entry, returns the matching "
			+ "finding IDs from this project's index.", tags = "Findings", responses = {
					@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")
	})
	public List<FindingLookupResult> getFindingId(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@RequestBody FindingLookupRequest request) throws StorageException {

		// The index is pinned to the exact history point resolved from the "t" descriptor, which
		// may carry a branch prefix before the timestamp.
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, determineHistoryOptionExact(commit));

		List<FindingLookupResult> results = new ArrayList<>();

		// Get all tracked findings for the lookup request in a single index call
		List<UniformPath> paths = request.entries().stream().map(e -> UniformPath.parse(e.location().getUniformPath())).toList();
		// The outer list is read by position, so element i must belong to paths.get(i) and
		// therefore to entry i; the loop below depends on that alignment.
		List<List<TrackedFinding>> trackedFindings = findingsIndex.getFindings(paths);

		// For each entry in the lookup request, get the ids of the tracked findings that hit.
		for (int i = 0; i < request.entries().size(); i++) {
			FindingLookupEntry entry = request.entries().get(i);
			List<TrackedFinding> findings = trackedFindings.get(i);
			// A null slot still produces a result with no IDs, so the response always holds
			// exactly one result per entry, in request order.
			if (findings == null) {
				results.add(new FindingLookupResult(entry.entryId(), List.of()));
				continue;
			}
			LOGGER.debug("Found {} findings for {}", findings.size(), paths.get(i));
			// The location, check id and every finding are logged only for the first entry; other
			// entries log just their finding count.
			if (i == 0) {
				LOGGER.debug("Location: {}", entry.location());
				LOGGER.debug("CheckId: {}", entry.checkId());
				for (TrackedFinding trackedFinding : findings) {
					LOGGER.debug("TrackedFinding: {}", trackedFinding);
				}
			}
			List<String> findingIds = getMatchingFindingIDs(findings, paths.get(i), entry);
			results.add(new FindingLookupResult(entry.entryId(), findingIds));
		}

		return results;
	}

	@GET
	@Path("finding-id-bloom-filter")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Bloom filter of all finding IDs", tags = "Findings", responses = {
			@ApiResponse(responseCode = "204", description = "No findings have been indexed yet for this project."),
	})
	public @Nullable BloomFilterDto getFindingIdBloomFilter() throws StorageException {
		// No history option is given because this index is branch-agnostic and not read at any
		// commit.
		BranchAgnosticFindingIdIndex globalFindingIdIndex = openProjectIndex(BranchAgnosticFindingIdIndex.class, null);
		ByteArrayBloomFilter filter = globalFindingIdIndex.buildBloomFilter();
		// A null filter is returned as-is, and JAX-RS answers a null entity with 204, matching the
		// documented "nothing indexed yet" response.
		if (filter == null) {
			return null;
		}
		return BloomFilterDto.fromFilter(filter);
	}


	/**
	 * Get all tracked findings matching on check id and location.
	 * The message is matched if there are multiple matches for Check ID and location.
	 * If after doing this match with either condition there are no matches, an empty list is returned.
	 */
	private static List<String> getMatchingFindingIDs(List<TrackedFinding> findingsForPath, UniformPath uniformPath,
			FindingLookupEntry entry) {
		// The check id is compared with the finding's group name, and the location must be equal
		// as a whole object, not just on the path.
		List<TrackedFinding> matchesByCheckIdAndLocation = findingsForPath.stream()
				.filter(f -> f.getGroupName().equals(entry.checkId()) && f.getLocation().equals(entry.location()))
				.toList();

		List<TrackedFinding> matchingFindings = matchesByCheckIdAndLocation;
		// With exactly one candidate, its message is never checked. With three candidates of which
		// one has the entry's message, one ID results. If none has it, the result is empty.
		if (matchesByCheckIdAndLocation.size() > 1) {
			matchingFindings = matchesByCheckIdAndLocation.stream().filter(f -> f.getMessage().equals(entry.message()))
					.toList();
		}
		LOGGER.debug("Found {} matching findings for {}", matchingFindings.size(), uniformPath);

		// IDs keep the order in which the index returned the findings.
		return matchingFindings.stream().map(TrackedFinding::getId).toList();
	}
}
