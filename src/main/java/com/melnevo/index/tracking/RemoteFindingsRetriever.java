/*
 * Talks to a remote instance's finding-lookup API, built in the constructor from the lookup URL
 * and the option's shared secret, to map tracked findings at a commit to remote finding IDs and to
 * fetch a Bloom filter of remote finding IDs. The lookup returns one result per submitted finding,
 * in the same order, and turns every HTTP, body or size failure into an IOException. The Bloom
 * filter fetch never throws these: it reports any failure as an empty Optional. When the URL is
 * empty the API client stays null, and both calls then return empty results without contacting the
 * remote.
 */
package com.melnevo.index.tracking;

import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.lib.commons.string.StringUtils;

import retrofit2.Response;

public class RemoteFindingsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();
	private final PublicProjectId publicProjectId;
	private final RemoteFindingsTrackingServerOption trackingServerOption;
	/**
	 * Null only when the lookup URL was empty; each remote call checks it before use.
	 */
	private final IFindingLookupMelnevoServerAPI iFindingLookupMelnevoServerAPI;

	/**
	 * @param projectId                   Public project ID
	 * @param remoteFindingsTrackingOption Server option configured for remote findings tracking
	 * @param findingLookupURL             Findings lookup URL of the remote instance
	 */
	public RemoteFindingsRetriever(
			PublicProjectId projectId,
			RemoteFindingsTrackingServerOption remoteFindingsTrackingOption,
			URI findingLookupURL
	) {
		this.publicProjectId = projectId;
		this.trackingServerOption = remoteFindingsTrackingOption;
		// An empty URI makes this retriever inert instead of failing construction.
		if (StringUtils.isEmpty(findingLookupURL.toASCIIString())) {
			LOGGER.debug("Remote findings lookup URL is empty for project {}. Remote tracking disabled.", projectId);
			iFindingLookupMelnevoServerAPI = null;
			return;
		}
		LOGGER.debug("Initializing remote findings retriever for project {} with URL {}", projectId, findingLookupURL);
		iFindingLookupMelnevoServerAPI = IFindingLookupMelnevoServerAPI.generateMelnevoServerInterface(
				findingLookupURL,
				LOGGER,
				remoteFindingsTrackingOption.sharedSecret
		);
	}

	/**
	 * Gets finding IDs from the remote instance. Each result contains entryId and findingIds.
	 * If findingIds is empty for a particular entry, no match was determined.
	 * If findingIds has multiple values, there is an ambiguous choice of finding IDs.
	 * If exactly one ID is returned, that is the unambiguous match.
	 */
	public List<FindingLookupResult> getFindingsIdsFromOtherInstance(
			List<TrackedFinding> findingsToBeAnalyzed,
			UnresolvedCommitDescriptor commitDescriptor
	) throws IOException {
		// An empty input list, a disabled option or a null client yields an empty list without a
		// request, so a caller that walks the results by index resolves nothing.
		if (!isRemoteTrackingActive(findingsToBeAnalyzed) || iFindingLookupMelnevoServerAPI == null) {
			LOGGER.debug(
					"Remote tracking skipped for project {} at commit {} (apiAvailable={}, findingsCount={})",
					publicProjectId, commitDescriptor,
					iFindingLookupMelnevoServerAPI != null, findingsToBeAnalyzed.size()
			);
			return List.of();
		}

		List<FindingLookupEntry> lookupEntries = findingsToBeAnalyzed.stream()
				.map(FindingLookupEntry::new)
				.toList();
		LOGGER.debug(
				"Looking up {} findings remotely for project {} at commit {}",
				lookupEntries.size(), publicProjectId, commitDescriptor
		);

		FindingLookupRequest request = new FindingLookupRequest(lookupEntries);
		Response<List<FindingLookupResult>> response = iFindingLookupMelnevoServerAPI.lookupFindings(
				publicProjectId,
				commitDescriptor,
				request
		).execute();

		// Non-success statuses, a null body and a size mismatch all surface as IOException, so the
		// caller can handle every remote failure on one path.
		if (!response.isSuccessful()) {
			throw new IOException(
					"Remote findings lookup failed with HTTP "
							+ response.code() + " for project " + publicProjectId + " at commit " + commitDescriptor);
		}

		List<FindingLookupResult> lookupResults = response.body();

		if (lookupResults == null) {
			throw new IOException(
					"Remote findings lookup returned null body (HTTP "
							+ response.code() + ") for project " + publicProjectId + " at commit " + commitDescriptor);
		}

		// Results carry no link to their findings other than position: result i belongs to entry
		// i. For example, 3 entries answered with 2 results would misalign every later ID, so the
		// response is rejected.
		if (lookupResults.size() != lookupEntries.size()) {
			throw new IOException(
					"Remote findings lookup returned " + lookupResults.size()
							+ " results for " + lookupEntries.size() + " requested entries");
		}

		logLookupResults(lookupResults, lookupEntries);

		return lookupResults;
	}

	private static void logLookupResults(
			List<FindingLookupResult> lookupResults,
			List<FindingLookupEntry> lookupEntries
	) {
		int emptyResultCount = 0;
		int multipleIdCount = 0;
		// Results with several IDs are counted in both "with IDs" and "multiple". For example, 5
		// results with 1 empty and 2 ambiguous log as 4 with IDs, 1 empty, 2 with multiple IDs.
		for (FindingLookupResult lookupResult : lookupResults) {
			if (lookupResult.findingIds().isEmpty()) {
				emptyResultCount++;
			} else if (lookupResult.findingIds().size() > 1) {
				multipleIdCount++;
			}
		}
		LOGGER.debug(
				"Remote lookup returned {} results: {} with IDs, {} empty, {} with multiple IDs",
				lookupResults.size(), lookupResults.size() - emptyResultCount, emptyResultCount, multipleIdCount
		);
		// The check skips building a line for every entry unless trace logging is on.
		if (LOGGER.isTraceEnabled()) {
			for (int i = 0; i < lookupResults.size(); i++) {
				FindingLookupResult lookupResult = lookupResults.get(i);
				FindingLookupEntry entry = lookupEntries.get(i);
				LOGGER.trace(
						"Finding entryId={} location={} checkId={} -> remoteIds={}",
						entry.entryId(),
						entry.location(),
						entry.checkId(),
						lookupResult.findingIds()
				);
			}
		}
	}

	/**
	 * Returns the Bloom filter containing the remote finding IDs, or empty if remote tracking
	 * is not active or the filter could not be retrieved
	 */
	public Optional<ByteArrayBloomFilter> getFindingIdBloomFilter() {
		// The enabled flag is checked here because the constructor builds the client regardless of
		// it.
		if (iFindingLookupMelnevoServerAPI == null || !trackingServerOption.enabled) {
			return Optional.empty();
		}

		try {
			Response<BloomFilterDto> response = iFindingLookupMelnevoServerAPI.getFindingIdBloomFilter(
					publicProjectId
			).execute();
			if (!response.isSuccessful()) {
				LOGGER.error(
						"Remote query for finding ID Bloom filter failed with HTTP {} for project {}.",
						response.code(),
						publicProjectId
				);
				return Optional.empty();
			}
			// A successful response with no body maps to an empty Optional rather than an error.
			return Optional.ofNullable(response.body()).map(BloomFilterDto::toFilter);
		} catch (IOException e) {
			LOGGER.error("Failed to fetch finding ID Bloom filter from remote instance for project {}.", publicProjectId, e);
			return Optional.empty();
		} catch (IllegalArgumentException e) {
			LOGGER.error("Remote finding ID Bloom filter for project {} is incompatible with this instance.", publicProjectId, e);
			return Optional.empty();
		}
	}

	private boolean isRemoteTrackingActive(List<TrackedFinding> findingsToBeAnalyzed) {
		// Both an empty batch and a disabled option make the lookup a no-op.
		return !findingsToBeAnalyzed.isEmpty() && trackingServerOption.enabled;
	}
}
