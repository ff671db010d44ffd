package com.melnevo.index.tracking;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Resolves finding IDs encountered during the commit walk against a remote Melnevo instance before falling back
 * to local tracking.
 */
class RemoteFindingIdResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectAnalysisProgressIndex progressIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RemoteTrackingStateIndex remoteTrackingStateIndex;

	RemoteFindingIdResolver() {
		// Default constructor for Melnevo to set via reflection
	}

	@TestOnly
	RemoteFindingIdResolver(
			ServerOptionIndex serverOptionIndex,
			ProjectAnalysisProgressIndex progressIndex,
			RemoteTrackingStateIndex remoteTrackingStateIndex
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.progressIndex = progressIndex;
		this.remoteTrackingStateIndex = remoteTrackingStateIndex;
	}

	/**
	 * Run finding ID resolution against the remote Melnevo instance for all findings that are not yet tracked
	 * locally.
	 *
	 * @param findings                   the full list of findings to resolve
	 * @param findingsToBeAnalyzed       the subset of {@code findings} not yet tracked locally
	 * @param trackedFindingsByIdIndex   the local tracked findings index used to check for ID collisions
	 * @param trackedBaselineIds         the set of IDs that are already in use and must not be assigned again
	 * @param currentCommit              the current commit descriptor
	 * @param projectId                  the project ID
	 * @param oldToNewFindingIdMap       the map to populate with resolved remote IDs
	 * @param remoteCandidatesByFindingId the map to populate with multiple remote candidate IDs
	 * @param remoteBloomFilterHolder    receives the remote Bloom filter when resolution succeeded
	 * @throws StorageException if a storage error occurs
	 */
	void resolve(
			List<TrackedFinding> findings,
			List<TrackedFinding> findingsToBeAnalyzed,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			Set<String> trackedBaselineIds,
			CommitDescriptor currentCommit,
			PublicProjectId projectId,
			Map<String, String> oldToNewFindingIdMap,
			Map<String, List<String>> remoteCandidatesByFindingId,
			AtomicReference<ByteArrayBloomFilter> remoteBloomFilterHolder
	) throws StorageException {
		// Must run before the active check so that a re-analysis resets an open breaker in the
		// same invocation, instead of staying disabled.
		initialize(projectId);
		Optional<URI> maybeFindingLookupURL = getRemoteFindingLookupUrlIfActive(projectId);
		if (maybeFindingLookupURL.isEmpty()) {
			return;
		}

		RemoteFindingsTrackingServerOption serverOption = ServerOptionRegistry.getInstance()
				.getServerOption(
						"findings.remote-tracking",
						RemoteFindingsTrackingServerOption.class,
						serverOptionIndex
				);
		// The lookup URL alone is not enough; the server option must exist and be enabled.
		if (serverOption == null || !serverOption.enabled) {
			return;
		}

		RemoteFindingsRetriever remoteFindingsRetriever = new RemoteFindingsRetriever(
				projectId,
				serverOption,
				maybeFindingLookupURL.get()
		);

		boolean fetchSucceeded = fetchRemoteIds(
				findings,
				findingsToBeAnalyzed,
				remoteFindingsRetriever,
				currentCommit,
				oldToNewFindingIdMap,
				trackedBaselineIds,
				remoteCandidatesByFindingId,
				projectId
		);
		if (!fetchSucceeded) {
			return;
		}

		// Runs only after every batch succeeded. A missing filter is treated like an unreachable
		// remote and opens the breaker, but the IDs already placed in the maps are kept.
		Optional<ByteArrayBloomFilter> maybeBloomFilter = getBloomFilter(remoteFindingsRetriever);
		if (maybeBloomFilter.isEmpty()) {
			openBreakerAndLog(projectId);
			return;
		}
		ByteArrayBloomFilter bloomFilter = maybeBloomFilter.get();
		// Published before the conflict check so the caller sees the same snapshot that decided
		// which collisions were accepted.
		remoteBloomFilterHolder.set(bloomFilter);

		rejectConflictingRemoteIds(
				oldToNewFindingIdMap,
				findings,
				findingsToBeAnalyzed,
				trackedFindingsByIdIndex,
				bloomFilter
		);

		LOGGER.debug(
				"Remote tracking active, findings resolved remotely: {}, unresolved: {}",
				oldToNewFindingIdMap.size(),
				findingsToBeAnalyzed.size()
		);
	}

	/**
	 * Returns the cached Bloom filter, fetching it from remote and persisting it if not already present.
	 * Returns empty when the remote filter could not be retrieved.
	 */
	private Optional<ByteArrayBloomFilter> getBloomFilter(RemoteFindingsRetriever remoteFindingsRetriever)
			throws StorageException {
		// A persisted filter is reused across commits and never refreshed here; it is cleared only
		// by initialize during the initial analysis.
		Optional<ByteArrayBloomFilter> cached = remoteTrackingStateIndex.getBloomFilter();
		if (cached.isPresent()) {
			return cached;
		}
		Optional<ByteArrayBloomFilter> fetched = remoteFindingsRetriever.getFindingIdBloomFilter();
		if (fetched.isPresent()) {
			// Only a successful fetch is persisted, so a failed fetch is retried on the next
			// commit.
			remoteTrackingStateIndex.setBloomFilter(fetched.get());
		}
		return fetched;
	}

	private void openBreakerAndLog(PublicProjectId projectId) throws StorageException {
		RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
		// markOpen's result gates the log, so the error is written only when this call actually
		// opened the breaker.
		if (breaker.markOpen(DateTimeUtils.millisNow())) {
			LOGGER.error(
					"Remote instance unreachable for project {} even after retrying for {} min within the commit. "
							+ "Circuit breaker opened, disabling remote tracking until re-analysis.",
					projectId,
					RemoteTrackingCircuitBreaker.EXPECTED_REMOTE_DOWNTIME.toMinutes()
			);
		}
	}

	/**
	 * If the project is re-analyzed, clear the persisted Bloom filter and the circuit breaker.
	 */
	private void initialize(PublicProjectId projectId) throws StorageException {
		EAnalysisState analysisState = progressIndex.getAnalysisState();
		// INITIAL_ANALYSIS marks a re-analysis. The filter is cleared even when the breaker was
		// closed, so a stale snapshot from a previous run is never reused.
		if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
			if (breaker.isOpen()) {
				breaker.reset();
				LOGGER.info("Reset remote tracking circuit breaker for project {} due to re-analysis", projectId);
			}
			remoteTrackingStateIndex.removeBloomFilter();
			LOGGER.info("Cleared persisted Bloom filter for project {} due to re-analysis", projectId);
		}
	}

	/**
	 * Returns the configured finding lookup URL when remote tracking can be applied for the current invocation, or
	 * an empty {@link Optional} otherwise
	 */
	private Optional<URI> getRemoteFindingLookupUrlIfActive(PublicProjectId projectId)
			throws StorageException {
		Optional<URI> maybeFindingLookupURL = remoteTrackingStateIndex.getFindingLookupURL();
		if (maybeFindingLookupURL.isEmpty()) {
			LOGGER.debug("Remote tracking not applicable: no finding lookup URL configured");
			return Optional.empty();
		}

		RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
		if (breaker.isOpen()) {
			LOGGER.debug(
					"Remote tracking disabled for project {}: circuit breaker is open (awaiting re-analysis)",
					projectId
			);
			return Optional.empty();
		}

		EAnalysisState analysisState = progressIndex.getAnalysisState();
		// Remote lookup applies only while walking history; in any later state, new findings are
		// tracked locally.
		if (analysisState != EAnalysisState.INITIAL_ANALYSIS && analysisState != EAnalysisState.HISTORY_ANALYSIS) {
			LOGGER.debug(
					"Remote tracking not applicable: analysis state is {} (expected INITIAL or HISTORY)",
					analysisState
			);
			return Optional.empty();
		}
		return maybeFindingLookupURL;
	}

	/**
	 * Sends lookup requests to the remote instance in batches and populates the ID maps on success.
	 *
	 * @return {@code true} if fetch succeeded and the caller may inspect {@code oldToNewFindingIdMap};
	 * {@code false} if the fetch failed and the circuit breaker was opened.
	 */
	private boolean fetchRemoteIds(
			List<TrackedFinding> findings,
			List<TrackedFinding> findingsToBeAnalyzed,
			RemoteFindingsRetriever remoteFindingsRetriever,
			CommitDescriptor currentCommit,
			Map<String, String> oldToNewFindingIdMap,
			Set<String> trackedBaselineIds,
			Map<String, List<String>> remoteCandidatesByFindingId,
			PublicProjectId projectId
	) throws StorageException {
		UnresolvedCommitDescriptor unresolvedCommitDescriptor = currentCommit.toUnresolvedCommitDescriptor();
		int initialSize = findingsToBeAnalyzed.size();
		int batchOffset = 0;
		// Seeded with the baseline IDs so a remote ID already in use locally, or already handed
		// out in an earlier batch, is never assigned twice.
		Set<String> usedRemoteIds = new HashSet<>(trackedBaselineIds);

		// Batches are taken from a snapshot because matched findings are removed from
		// findingsToBeAnalyzed inside the loop; partitioning the live list would shift later
		// batches while iterating.
		List<TrackedFinding> findingsToBeAnalyzedCopy = new ArrayList<>(findingsToBeAnalyzed);
		int batchSize = MelnevoSystemProperties.FINDING_TRACKING_BATCH_SIZE.getValue();
		for (List<TrackedFinding> findingsToBeAnalyzedSubList : Lists.partition(
				findingsToBeAnalyzedCopy,
				batchSize
		)) {
			try {
				List<FindingLookupResult> lookupResults = remoteFindingsRetriever.getFindingsIdsFromOtherInstance(
						findingsToBeAnalyzedSubList,
						unresolvedCommitDescriptor
				);
				updateFindingIdsFromRemote(
						findings,
						batchOffset,
						lookupResults,
						oldToNewFindingIdMap,
						findingsToBeAnalyzed,
						usedRemoteIds,
						remoteCandidatesByFindingId
				);
			} catch (IOException e) {
				LOGGER.error("Remote findings lookup failed. Falling back to local tracking.", e);
				openBreakerAndLog(projectId);
				// findingsToBeAnalyzed shrinks by one for each accepted remote ID, so the
				// difference from the starting size counts the resolutions made before the
				// failure. Mappings from earlier batches stay in the maps.
				int resolved = initialSize - findingsToBeAnalyzed.size();
				LOGGER.debug("Remote tracking: resolved {} of {} findings before breaker opened", resolved, initialSize);
				return false;
			}
			// Advanced only after a successful batch. For example, with a batch size of 500 and
			// 1200 pending findings, the offsets are 0, 500 and 1000.
			batchOffset += findingsToBeAnalyzedSubList.size();
		}

		int resolved = initialSize - findingsToBeAnalyzed.size();
		LOGGER.debug("Remote tracking: resolved {} of {} findings", resolved, initialSize);
		return true;
	}

	/**
	 * Populates the ID maps from the remote lookup results:
	 * <ul>
	 *   <li>Result with exactly one ID: added to {@code oldToNewFindingIdMap} and removed from
	 *       {@code findingsToBeAnalyzed}.</li>
	 *   <li>Result with multiple IDs: candidates added to {@code remoteCandidatesByFindingId}.</li>
	 *   <li>Result with no IDs: left for local tracking.</li>
	 * </ul>
	 */
	@VisibleForTesting
	static void updateFindingIdsFromRemote(
			List<TrackedFinding> findings,
			int batchOffset,
			List<FindingLookupResult> lookupResults,
			Map<String, String> oldToNewFindingIdMap,
			List<TrackedFinding> findingsToBeAnalyzed,
			Set<String> usedRemoteIds,
			Map<String, List<String>> remoteCandidatesByFindingId
	) {
		for (int i = 0; i < lookupResults.size(); i++) {
			List<String> possibleIds = lookupResults.get(i).findingIds();
			if (possibleIds.isEmpty()) {
				continue;
			}

			TrackedFinding oldFinding = findings.get(batchOffset + i);

			// Ambiguous results are only recorded as candidates here; the finding stays in
			// findingsToBeAnalyzed and does not enter oldToNewFindingIdMap.
			if (possibleIds.size() > 1) {
				remoteCandidatesByFindingId.put(oldFinding.getId(), possibleIds);
			} else {
				String remoteId = possibleIds.getFirst();
				// Set.add returns false for an ID already taken, so only the first finding to
				// receive a given single remote ID keeps it; later ones stay in
				// findingsToBeAnalyzed for local tracking.
				if (!usedRemoteIds.add(remoteId)) {
					LOGGER.debug("Skipping duplicate remote finding ID {} for {}", remoteId, oldFinding.getLocation());
				} else {
					oldToNewFindingIdMap.put(oldFinding.getId(), remoteId);
					findingsToBeAnalyzed.remove(oldFinding);
				}
			}
		}
	}

	/**
	 * Checks that the resolved remote IDs do not accidentally collide with local IDs for different findings.
	 * Remote IDs found in the remote Bloom filter snapshot are accepted (remote is authoritative).
	 *
	 * @param bloomFilter the remote Bloom filter snapshot; must not be {@code null}
	 */
	@VisibleForTesting
	static void rejectConflictingRemoteIds(
			Map<String, String> oldToNewFindingIdMap,
			List<TrackedFinding> allFindings,
			List<TrackedFinding> findingsToBeAnalyzed,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@NonNull ByteArrayBloomFilter bloomFilter
	) throws StorageException {
		if (oldToNewFindingIdMap.isEmpty()) {
			return;
		}

		// Inverting the map means two old IDs mapped to the same remote ID would leave only the
		// last one. usedRemoteIds prevents such duplicates within one resolve call.
		Map<String, TrackedFinding> remoteIdToFinding = getFindingByRemoteFindingID(oldToNewFindingIdMap, allFindings);
		List<String> remoteIds = new ArrayList<>(remoteIdToFinding.keySet());
		List<TrackedFinding> existingFindings = trackedFindingsByIdIndex.getFindings(remoteIds);

		List<String> acceptedCollisions = new ArrayList<>();
		List<String> rejectedCollisions = new ArrayList<>();

		// The loop relies on getFindings returning one entry per requested ID, in the same order,
		// with null where no local finding exists.
		for (int i = 0; i < remoteIds.size(); i++) {
			if (existingFindings.get(i) != null) {
				String remoteId = remoteIds.get(i);
				// Remote IDs are hex strings; the filter is keyed on the decoded bytes. A Bloom
				// filter has no false negatives, so an ID absent from it was surely unknown to the
				// remote when the snapshot was taken.
				boolean knownToRemoteAtSnapshotTime = bloomFilter.contains(StringUtils.decodeFromHex(remoteId));

				// The ID already belongs to a local finding, but the remote knew it, so the remote
				// assignment wins. A false positive in the filter can also land here.
				if (knownToRemoteAtSnapshotTime) {
					acceptedCollisions.add(remoteId);
				} else {
					rejectedCollisions.add(remoteId);
					TrackedFinding finding = remoteIdToFinding.get(remoteId);
					// Undo the mapping and return the finding to local tracking, reversing what
					// updateFindingIdsFromRemote did for it.
					oldToNewFindingIdMap.remove(finding.getId());
					findingsToBeAnalyzed.add(finding);
				}
			}
		}
		logCollisions(acceptedCollisions, rejectedCollisions);
	}

	private static void logCollisions(List<String> acceptedCollisions, List<String> rejectedCollisions) {
		if (!acceptedCollisions.isEmpty()) {
			LOGGER.debug(
					"Accepted {} remote finding ID(s) that collide with local findings (remote is authoritative). "
							+ "IDs: {}",
					acceptedCollisions.size(),
					acceptedCollisions
			);
		}
		if (!rejectedCollisions.isEmpty()) {
			LOGGER.debug(
					"Rejected {} remote finding ID(s) not in Bloom filter snapshot that collide with local findings. "
							+ "IDs: {}",
					rejectedCollisions.size(),
					rejectedCollisions
			);
		}
	}

	private static @NonNull Map<String, TrackedFinding> getFindingByRemoteFindingID(
			Map<String, String> oldToNewFindingIdMap,
			List<TrackedFinding> allFindings
	) {
		Map<String, TrackedFinding> remoteIdToFinding = new HashMap<>();
		for (TrackedFinding finding : allFindings) {
			String remoteId = oldToNewFindingIdMap.get(finding.getId());
			if (remoteId != null) {
				remoteIdToFinding.put(remoteId, finding);
			}
		}
		return remoteIdToFinding;
	}
}
