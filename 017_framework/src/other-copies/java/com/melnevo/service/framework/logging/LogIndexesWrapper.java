package com.melnevo.service.framework.logging;

import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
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
 * Wrapper class for multiple log indexes of different projects. May be initialized with any subset of all projects.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This list contains all the severity levels we support for filtering.
	 */
	private static final EnumSet<ELogLevel> SUPPORTED_LOG_LEVELS = EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR,
			ELogLevel.WARN, ELogLevel.FATAL, ELogLevel.DEBUG);

	/**
	 * The delegates.
	 */
	private final PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;

	/**
	 * The digest indexes. Each digest index corresponds to one project and this project's log index.
	 */
	private final Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes;

	/**
	 * Constructor. Creates a new log index wrapper and registers the given indexes as delegates.
	 */
	public LogIndexesWrapper(
			PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes) {
		// With no digest indexes, getCollapsedEntries returns worker logs uncollapsed and logs an
		// error for each such project.
		this(logIndexes, Collections.emptyMap());
	}

	/**
	 * Constructor. Creates a new log index wrapper and registers the given indexes and digest indexes as delegates.
	 */
	public LogIndexesWrapper(
			PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes) {
		// The given collections are kept, not copied, so later changes to them show through this
		// wrapper.
		this.delegates = logIndexes;
		this.digestIndexes = digestIndexes;
	}

	/**
	 * Returns all log entries in between the given timestamps of at least the given log level from all projects. If
	 * no content exists, empty list is returned.
	 * <p>
	 * If {@code newestEntriesFirst} is {@code true}, the entries are sorted in reverse natural order, otherwise in
	 * natural order.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(ELogLevel minLogLevel, long startTimestamp, long endTimestamp,
			boolean newestEntriesFirst) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		for (var project : getAllProjectsAndIndexes()) {
			result.addAll(getEntries(project, minLogLevel, startTimestamp, endTimestamp));
		}

		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Returns all log entries in between the given timestamps of at least the given log level for the specified project.
	 */
	private List<SHORT_LOG_ENTRY> getEntries(
			Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> indexWithProjectId,
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp) throws StorageException {
		// Checked once per project, so an unsupported level fails before any index is read. An
		// empty wrapper never checks and returns an empty list.
		if (!SUPPORTED_LOG_LEVELS.contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}

		PublicProjectId projectId = indexWithProjectId.getFirst();
		LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = indexWithProjectId.getSecond();

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// intentional fall-through: collects the given level and all more severe levels
		switch (minLogLevel) {
		// Each case deliberately has no break, so the given level and every more severe level are
		// collected. For example, WARN collects WARN, ERROR and FATAL.
		case DEBUG:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.DEBUG, startTimestamp, endTimestamp));
		case INFO:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.INFO, startTimestamp, endTimestamp));
		case WARN:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.WARN, startTimestamp, endTimestamp));
		case ERROR:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.ERROR, startTimestamp, endTimestamp));
		case FATAL:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.FATAL, startTimestamp, endTimestamp));
		default:
			break;
		}

		// Entries carry the project they came from, because results from several projects are
		// merged afterwards.
		for (SHORT_LOG_ENTRY entry : result) {
			entry.setProjectId(projectId);
		}

		return result;
	}

	/**
	 * Returns the detailed log for the given {@link LogEntryIdentifier} from the first index that contains it, or
	 * {@code null} if no index contains it.
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// Indexes are searched in delegate order. If several indexes hold the identifier, the
		// first one wins.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			DETAILED_LOG_ENTRY detailedLog = next.getDetailedLog(logEntryIdentifier);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		return null;
	}

	/**
	 * Returns all log entries in between the given timestamps of at least the given log level, with duplicate
	 * {@link ShortWorkerLog}s collapsed. Basically, this works like
	 * {@link #getEntries(ELogLevel, long, long, boolean)}, but includes special evaluation and filtering for {@link
	 * ShortWorkerLog}s. If no content exists, empty list is returned.
	 * <p>
	 * If {@code newestEntriesFirst} is {@code true}, the entries are sorted in reverse natural order, otherwise in
	 * natural order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<SHORT_LOG_ENTRY> getCollapsedEntries(ELogLevel minLogLevel, long startTimestamp, long endTimestamp,
			long oldestTimestamp, boolean newestEntriesFirst) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}

		for (var project : getAllProjectsAndIndexes()) {
			List<SHORT_LOG_ENTRY> entries = getEntries(project, minLogLevel, startTimestamp, endTimestamp);

			if (CollectionUtils.isNullOrEmpty(entries)) {
				continue;
			}

			// All entries of one index share one concrete type, so checking the first entry
			// decides for the whole list. Only worker logs are collapsed.
			if (entries.get(0) instanceof ShortWorkerLog) {
				// Sorting must happen before collapsing because collapseWorkerLogs depends on the
				// order of its input.
				entries = CollectionUtils.sort(entries, entryComparator);

				// A project without a digest index yields null here, and its worker logs then pass
				// through uncollapsed.
				result.addAll(
						collapseWorkerLogs(digestIndexes.get(project.getFirst()), (List<ShortWorkerLog>) (List) entries,
								oldestTimestamp));
			} else {
				result.addAll(entries);
			}
		}

		// Sorts again because the per-project results are only concatenated.
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Collapses the given list of {@link ShortWorkerLog}s using the occurrences stored in the given digest index.
	 * <p>
	 * An entry whose timestamp is an occurrence of an already handled entry is skipped. An entry with multiple
	 * occurrences is shown only if it is the first occurrence not older than {@code oldestTimestamp}; it then gets all
	 * its occurrences attached. If no digest index is given, the logs are returned unchanged.
	 */
	private static List<? extends ShortWorkerLog> collapseWorkerLogs(WorkerLogDigestIndexBase digestIndex,
			List<ShortWorkerLog> shortLogs, long oldestTimestamp) throws StorageException {
		if (digestIndex == null) {
			LOGGER.error("Empty digest index given");
			return shortLogs;
		}

		// Maps the timestamp of each log to the timestamps of all its occurrences. Logs missing
		// from the map are treated as single occurrences.
		ListMap<Long, Long> occurrencesMap = digestIndex.getOccurrences(shortLogs);
		Set<Long> timestampsToSkip = new HashSet<>();

		// The filter keeps state in timestampsToSkip, so the result depends on the order of
		// shortLogs. Callers sort before calling so that occurrences are met in display order.
		return CollectionUtils.filter(shortLogs, log -> {
			long timestamp = log.getTimestamp();

			if (timestampsToSkip.contains(timestamp)) {
				// duplicate -> don't display, only handle original
				return false;
			}

			if (!occurrencesMap.containsCollection(timestamp)) {
				// log message occurs only once (or we can't resolve the occurrences) -> show it
				return true;
			}

			List<Long> occurrences = occurrencesMap.getCollection(timestamp);

			// Occurrences are in stored order, so the first one at or after oldestTimestamp is the
			// representative. For example, with occurrences [5, 12, 20] and an oldest timestamp of
			// 10, only the log at 12 is shown.
			Optional<Long> oldestTimestampToDisplay =
					occurrences.stream().filter(occurrence -> occurrence >= oldestTimestamp).findFirst();

			// add all occurrences to the list of timestamps to skip
			timestampsToSkip.addAll(occurrences);

			// If every occurrence is older than oldestTimestamp, none of the copies is displayed.
			boolean shouldDisplayLogEntry =
					oldestTimestampToDisplay.map(occurrence -> occurrence == timestamp).orElse(false);
			if (shouldDisplayLogEntry) {
				// log message occurs multiple times and is not a duplicate -> show as collapsed message
				log.setOccurrences(occurrences);
			} else {
				// log message is a duplicate -> don't show, but make sure not to skip the entry
				// that should be displayed
				oldestTimestampToDisplay.ifPresent(timestampsToSkip::remove);
			}
			return shouldDisplayLogEntry;

		});
	}

	/**
	 * Deletes the given log entries from all contained indexes.
	 */
	public void deleteLogEntries(List<SHORT_LOG_ENTRY> entriesToDelete) throws StorageException {
		// Every key is deleted from every index, since an entry's project is not used to pick the
		// index.
		List<byte[]> keysToDelete = new ArrayList<>();
		for (SHORT_LOG_ENTRY shortWorkerLog : entriesToDelete) {
			LogIndexBase.EIndexLogLevel level = shortWorkerLog.getIndexLogLevel();
			byte[] keyToDelete = LogIndexBase.makeTimestampKey(level, shortWorkerLog.getId());
			keysToDelete.add(keyToDelete);
		}

		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			next.delete(keysToDelete);
		}
	}

	/**
	 * Returns all indexes contained in the log index wrapper.
	 */
	public List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes() {
		return delegates.extractSecondList();
	}

	/**
	 * Returns all indexes and project IDs contained in the log index wrapper.
	 */
	public PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		return delegates;
	}

	/**
	 * Returns whether any of the log indexes managed by this wrapper has been truncated.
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
