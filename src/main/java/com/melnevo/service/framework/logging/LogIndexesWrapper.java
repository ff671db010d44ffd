package com.melnevo.service.framework.logging;

import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.LogIndexBase.EIndexLogLevel;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;

/**
 * Used as a wrapper for several {@link LogIndexBase}. Makes the API of a single
 * log-index as in {@link LogIndexBase} available for the whole system, i.e.
 * several index instances, each of which is associated to one project among an
 * arbitrary set of projects.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** the log levels that can appear in {@link SHORT_LOG_ENTRY}s */
	private static final EnumSet<ELogLevel> SUPPORTED_LOG_LEVELS = EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN,
			ELogLevel.FATAL, ELogLevel.DEBUG);

	private final PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;

	private final Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes;

	public LogIndexesWrapper(PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes) {
		// With an empty digest map, every worker-log collapse falls back to the uncollapsed
		// entries and logs an error.
		this(logIndexes, Collections.emptyMap());
	}

	public LogIndexesWrapper(PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes) {
		delegates = logIndexes;
		this.digestIndexes = digestIndexes;
	}

	/**
	 * Returns the short versions of all entries with the given minimum log
	 * level stored in index during the given interval.
	 * <p>
	 * only {@link ELogLevel#INFO}, {@link ELogLevel#WARN},
	 * {@link ELogLevel#ERROR}, {@link ELogLevel#FATAL}, or
	 * {@link ELogLevel#DEBUG} are supported as min log levels.
	 * 
	 * @param minLogLevel
	 *            - The log level, such that every returned entry is of log
	 *            level or above
	 * @param startTimestamp
	 *            - The earliest timestamp of a returned log
	 * @param endTimestamp
	 *            - The latest timestamp of a returned log
	 * @param newestEntriesFirst
	 *            - if true, the results will be ordered s.t. the newest entry
	 *            appears as first.
	 * @throws StorageException
	 */
	public List<SHORT_LOG_ENTRY> getEntries(
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp, boolean newestEntriesFirst) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> indexWithProjectId : getAllProjectsAndIndexes()) {
			result.addAll(getEntries(indexWithProjectId, minLogLevel, startTimestamp, endTimestamp));
		}

		// Entries from several projects are appended project by project, so one sort over the
		// whole list is needed to interleave them by their natural order.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Returns short versions of entries with the given minimum log level, which
	 * is stored in an index belonging to the given projectID within the given
	 * interval. The entries are not sorted. For the recognized log levels see
	 * {@link #getEntries(ELogLevel, long, long, boolean)}.
	 * 
	 * @throws StorageException
	 *             , if the storage can't be accessed
	 * @throws IllegalArgumentException
	 *             , if the given log-level is not supported
	 */
	private List<SHORT_LOG_ENTRY> getEntries(Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> indexWithProjectId,
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp) throws StorageException {
		// This rejects levels outside the supported set before anything is read, so the default
		// branch below is never reached with an empty result.
		if (!SUPPORTED_LOG_LEVELS.contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}

		PublicProjectId projectId = indexWithProjectId.getFirst();
		LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = indexWithProjectId.getSecond();

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// Successively append all entries with higher log levels
		switch (minLogLevel) {
		case DEBUG:
			result.addAll(index.getEntries(EIndexLogLevel.DEBUG, startTimestamp, endTimestamp));
			// fall through
		case INFO:
			result.addAll(index.getEntries(EIndexLogLevel.INFO, startTimestamp, endTimestamp));
			// fall through
		case WARN:
			result.addAll(index.getEntries(EIndexLogLevel.WARN, startTimestamp, endTimestamp));
			// fall through
		case ERROR:
			result.addAll(index.getEntries(EIndexLogLevel.ERROR, startTimestamp, endTimestamp));
			// fall through
		case FATAL:
			result.addAll(index.getEntries(EIndexLogLevel.FATAL, startTimestamp, endTimestamp));
			break;
		default:
			break;
		}
		// The project id is written into the returned entry objects themselves, so callers can
		// tell which project each merged entry came from.
		for (SHORT_LOG_ENTRY entry : result) {
			entry.setProjectId(projectId);
		}
		return result;
	}

	/**
	 * Searches all managed indexes for the log entry identified by
	 * logEntryIdentifier and returns it. If no such entry is found in any of
	 * the indexes, null is returned.
	 * 
	 * @throws StorageException
	 *             , if the storage can't be accessed.
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// Indexes are searched in delegate order, and the first non-null result wins. If more than
		// one index holds the identifier, the later ones are never consulted.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			DETAILED_LOG_ENTRY detailedLog = next.getDetailedLog(logEntryIdentifier);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		return null;
	}

	/**
	 * Returns the short log entries with the minimum log level and time stamp
	 * interval as requested. Moreover, if a {@link WorkerLogDigestIndexBase} is
	 * provided, worker logs with the same digest are merged. The resulting list
	 * contains only the <em>first</em> log entry of each worker log duplicate
	 * group but can be interpreted to represent all group members. Each worker
	 * log duplicate group is associated to a list of (log entry) IDs of all
	 * duplicates.
	 * 
	 * @see WorkerLogDigestIndexBase#getOccurrences(List)
	 * 
	 * @param oldestTimestamp
	 *            - only the log entries with <em>oldest timestamp that is
	 *            larger than or equal to this value</em> are retrieved. All
	 *            other log entries are not added.
	 * @throws StorageException
	 */
	public List<SHORT_LOG_ENTRY> getCollapsedEntries(
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp, long oldestTimestamp, boolean newestEntriesFirst)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> next : getAllProjectsAndIndexes()) {
			List<SHORT_LOG_ENTRY> entries = getEntries(next, minLogLevel, startTimestamp, endTimestamp);
			if (CollectionUtils.isNullOrEmpty(entries)) {
				continue;
			}

			// Only the first entry is checked; it is assumed that every entry from one index is of
			// the same type, which makes the unchecked cast below hold.
			if (entries.get(0) instanceof ShortWorkerLog) {
				// Collapsing keeps the first group member it meets, so sorting first decides
				// whether the newest or the oldest duplicate represents the group.
				List<SHORT_LOG_ENTRY> sortedEntries = CollectionUtils.sort(entries, entryComparator);
				result.addAll((List<SHORT_LOG_ENTRY>) collapseWorkerLogs(digestIndexes.get(next.getFirst()),
						(List<ShortWorkerLog>) sortedEntries,
						oldestTimestamp));
			} else {
				result.addAll(entries);
			}
		}
		// The final sort is still needed because each project's results were only sorted on their
		// own, and non-worker entries were not sorted at all.
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Returns a list of deduplicated {@link ShortWorkerLog}s.
	 * 
	 * Given a list of {@link ShortWorkerLog}s, removes and associates
	 * duplicates to the first {@link ShortWorkerLog} in the list. I.e. for a
	 * list of short logs l1, l2, ... lN with digests d1, d2, ... dN, let
	 * Dk := {i | di equals dk, di in {d1, d2, ... dN}} be the group of
	 * duplicate indices w.r.t digest equality. Given this, the resulting list
	 * contains only the {l_min_Dk | k in {1, 2, ... N }}. For each l_min_Dk the
	 * list of occurrence times is completed via {ti | i in Dk} sorted
	 * increasingly. Then the log is added to the resulting list iff min ti is
	 * larger than or equal to the oldest timestamp the user specified.
	 */
	private static List<? extends ShortWorkerLog> collapseWorkerLogs(WorkerLogDigestIndexBase digestIndex,
			List<ShortWorkerLog> shortLogs,
			long oldestTimestamp) throws StorageException {
		// Without a digest index the logs are returned uncollapsed, and oldestTimestamp is not
		// applied.
		if (digestIndex == null) {
			LOGGER.error("Empty digest index given");
			return shortLogs;
		}

		// Remove the lists containing duplicates from the input list after
		// processing them (and possibly add them to the result list with
		// adapted timestampOcurrences
		ListMap<Long, Long> occurrencesMap = digestIndex.getOccurrences(shortLogs);
		Set<Long> timestampsToSkip = new HashSet<>();
		// Filtering keeps the order of shortLogs, so the first member of a group met in the sorted
		// list decides for the whole group; later members are dropped via timestampsToSkip.
		return CollectionUtils.filter(shortLogs, log -> {
			long timestamp = log.getTimestamp();
			if (timestampsToSkip.contains(timestamp)) {
				return false;
			}
			if (!occurrencesMap.containsCollection(timestamp)) {
				// No duplicates
				return true;
			}

			List<Long> occurrences = occurrencesMap.getCollection(timestamp);
			// Only the first occurrence at or after oldestTimestamp counts, so this relies on the
			// occurrence list being in ascending order as the digest index returns it.
			Optional<Long> oldestTimestampToDisplay = occurrences.stream()
					.filter(occurrence -> occurrence >= oldestTimestamp).findFirst();
			// Every member of the group is marked as handled, including this entry's own
			// timestamp, so later duplicates in the list are rejected at the check above.
			timestampsToSkip.addAll(occurrences);

			// The log is only added to the result list iff timestamp is the
			// oldest log
			boolean shouldDisplayLogEntry =
					oldestTimestampToDisplay.map(occurrence -> occurrence == timestamp).orElse(false);
			if (shouldDisplayLogEntry) {
				log.setOccurrences(occurrences);
			} else {
				// Re-include the skipped timestamps for previous groups because
				// they might still have matching timestamps in later groups
				oldestTimestampToDisplay.ifPresent(timestampsToSkip::remove);
			}
			return shouldDisplayLogEntry;
		});
	}

	/**
	 * Deletes all log entries of the given {@link SHORT_LOG_ENTRY}s from all
	 * managed indexes.
	 * 
	 * @throws StorageException
	 */
	public void deleteLogEntries(List<SHORT_LOG_ENTRY> entriesToDelete) throws StorageException {
		// Keys are built once and then handed to every index, because the wrapper does not track
		// which project an entry came from.
		List<byte[]> keysToDelete = new ArrayList<>();

		for (SHORT_LOG_ENTRY shortWorkerLog : entriesToDelete) {
			EIndexLogLevel level = EIndexLogLevel.fromLogEntry(shortWorkerLog);
			// The key depends on both the level and the id, so an entry whose level was changed
			// after reading would not match its stored key.
			byte[] keyToDelete = LogIndexBase.makeTimestampKey(level, shortWorkerLog.getId());
			keysToDelete.add(keyToDelete);
		}

		// Delete this log entry from all indexes
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			next.delete(keysToDelete);
		}
	}

	/** Returns all indexes managed by this */
	public List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes() {
		// This is a new list built on each call, and it follows the same order as the delegates.
		return delegates.extractSecondList();
	}

	/**
	 * Returns the internal pair list itself, so changes made through the result affect this
	 * wrapper.
	 */
	public PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		return delegates;
	}

	/**
	 * Returns true iff any of the indexes returns true for
	 * {@link LogIndexBase#hasBeenTruncated()}.
	 * 
	 * @throws StorageException
	 *             , if storage cannot be accessed
	 */
	public boolean haveLogsBeenTruncated() throws StorageException {
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index : getAllIndexes()) {
			if (index.hasBeenTruncated()) {
				return true;
			}
		}

		return false;
	}
}
