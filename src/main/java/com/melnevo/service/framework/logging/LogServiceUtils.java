/*
 * Opens the log indexes for worker, interaction, critical-event, service, JavaScript-error and
 * profiler logs, either globally for maintenance jobs or per project, and builds lists that pair
 * the maintenance pseudo-project and every project's public id with its index. Queries go through
 * getShortLogsWithoutSortAndTruncate, which derives the sort direction from whether start is after
 * end, asks the index wrapper for plain or collapsed entries and applies the regex filter.
 * getShortLogs then sorts and truncates that list, while deleteLogEntries removes the whole
 * filtered list. Downloads stream the getShortLogs result as UTF-8 text: a filter header line,
 * then each short entry followed by its detailed lines. All methods are static and share no
 * mutable state.
 */
package com.melnevo.service.framework.logging;

import com.google.common.base.Preconditions;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import com.melnevo.core.log.interaction.ProjectInteractionLogIndex;
import com.melnevo.core.log.interaction.ShortInteractionLog;
import com.melnevo.core.log.js.DetailedJavaScriptErrorLog;
import com.melnevo.core.log.js.GlobalJavaScriptErrorLogIndex;
import com.melnevo.core.log.js.ProjectJavaScriptErrorLogIndex;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import com.melnevo.core.log.profiler.GlobalProfilerLogIndex;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.GlobalCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.GlobalServiceLogIndex;
import com.melnevo.core.log.service.ProjectCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ProjectServiceLogIndex;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
import com.melnevo.core.log.worker.DetailedWorkerLog;
import com.melnevo.core.log.worker.GlobalCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogDigestIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogDigestIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.log.worker.ShortCriticalEventWorkerLog;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.service.framework.util.ResponseUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.function.BiFunctionWithException;
import org.conqat.lib.commons.function.FunctionWithException;
import org.conqat.lib.commons.io.LimitedWriter;
import org.conqat.lib.commons.string.StringUtils;

/** Utility class containing common operations for the log rest services. */
@SuppressWarnings("javadoc")
public class LogServiceUtils {

	/** The name we use to represent that the result contains the union of all projects. */
	public static final String ALL_PROJECTS = "All Projects";

	/** The name we use to represent the system maintenance jobs. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

	/**
	 * A null project or a maintenance id is routed to the global index instead of a project index.
	 */
	public static boolean requiresGlobalLog(IProjectId projectId) {
		return projectId == null || SchedulingConstants.isMaintenance(projectId);
	}

	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getProjectWorkerLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		// Fails with a NullPointerException carrying this message before any index is opened.
		Preconditions.checkNotNull(projectId, "project must not be null.");
		return indexLayer.openProjectIndex(projectId, ProjectWorkerLogIndex.class, null);
	}

	/**
	 * Overload for callers that already hold an opened project storage system, so no project
	 * lookup through the index layer is needed.
	 */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/**
	 * Reads the project list anew from the global project index on every call; each getAll method
	 * below calls it once to build its per-project entries.
	 */
	private static List<ProjectInfo> getProjects(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos();
	}

	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getGlobalWorkerLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class);
	}

	public static LogIndexBase<ShortInteractionLog, DetailedWorkerLog> getGlobalInteractionLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class);
	}

	/**
	 * The maintenance pseudo-project always comes first, backed by the global index, followed by
	 * one entry per project in the order returned by getProjects. Entries are keyed by the
	 * project's primary public id, but the project index is opened through its internal id.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, project.getInternalId()));
		}
		return result;
	}

	/**
	 * Same layout as the worker variant: global maintenance entry first, then one entry per
	 * project, with each project index opened from its ProjectInfo.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> getAllInteractionLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS),
				indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, project));
		}
		return result;
	}

	/**
	 * Builds one entry per distinct id in the input, since the HashMap collapses duplicates; an
	 * empty collection yields an empty map. Maintenance ids map to the global digest index, and
	 * every other id opens its project storage system first. The iteration order of the result
	 * does not follow the input order.
	 */
	public static Map<PublicProjectId, WorkerLogDigestIndexBase> getDigestIndexesForProjects(IndexLayer indexLayer,
			Collection<PublicProjectId> projects) throws StorageException {
		Map<PublicProjectId, WorkerLogDigestIndexBase> result = new HashMap<>();
		for (PublicProjectId project : projects) {
			if (SchedulingConstants.isMaintenance(project)) {
				result.put(project, indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class));
			} else {
				ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
				result.put(project, projectStorageSystem.openProjectIndex(ProjectWorkerLogDigestIndex.class, null));
			}
		}
		return result;
	}

	/**
	 * Global maintenance entry first, then each project's critical-event worker log index opened
	 * through the private helper below.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>> getAllCriticalWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>> result = new PairList<>();
		GlobalCriticalEventWorkerLogIndex criticalEventWorkerLogIndex = indexLayer
				.openGlobalIndex(GlobalCriticalEventWorkerLogIndex.class);
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), criticalEventWorkerLogIndex);
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(), openProjectCriticalEventWorkerLogIndex(indexLayer, project));
		}
		return result;
	}

	private static ProjectCriticalEventWorkerLogIndex openProjectCriticalEventWorkerLogIndex(IndexLayer indexLayer,
			ProjectInfo project) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, project);
	}

	public static ProjectCriticalEventServiceLogIndex getProjectCriticalEventLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		return indexLayer.openProjectIndex(projectId, ProjectCriticalEventServiceLogIndex.class, null);
	}

	public static ProjectInteractionLogIndex getProjectInteractionLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		return indexLayer.openProjectIndex(projectId, ProjectInteractionLogIndex.class, null);
	}

	public static GlobalCriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalCriticalEventWorkerLogIndex.class);
	}

	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(IndexLayer indexLayer,
			PublicProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectId);
	}

	public static GlobalCriticalEventServiceLogIndex getGlobalCriticalEventLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalCriticalEventServiceLogIndex.class);
	}

	/**
	 * Each project's index is opened by its primary public id through
	 * getProjectCriticalEventLogIndex, after the global index as the maintenance entry.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), getGlobalCriticalEventLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					getProjectCriticalEventLogIndex(indexLayer, project.getPrimaryPublicId()));
		}
		return result;
	}

	public static GlobalServiceLogIndex getGlobalServiceLogIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalServiceLogIndex.class);
	}

	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getGlobalJavaScriptErrorLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalJavaScriptErrorLogIndex.class);
	}

	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getProjectJavaScriptErrorLogIndex(
			IndexLayer indexLayer, PublicProjectId project) throws StorageException {
		return indexLayer.openProjectIndex(project, ProjectJavaScriptErrorLogIndex.class, null);
	}

	/**
	 * Unlike the other getAll methods, the maintenance entry here is keyed by
	 * SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME rather than by a new id built from
	 * MAINTENANCE_PROJECTS.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();
		result.add(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME, getGlobalJavaScriptErrorLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					getProjectJavaScriptErrorLogIndex(indexLayer, project.getPrimaryPublicId()));
		}
		return result;
	}

	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(IndexLayer indexLayer,
			IProjectId project) throws StorageException {
		return indexLayer.openProjectIndex(project, ProjectServiceLogIndex.class, null);
	}

	public static PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), getGlobalServiceLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					getProjectServiceLogIndex(indexLayer, project.getPrimaryPublicId()));
		}
		return result;
	}

	/**
	 * The profiler id is set on the opened index before it is returned, so callers get an index
	 * already bound to that profiler without a separate setProfiler call.
	 */
	public static GlobalProfilerLogIndex getProfilerLogIndex(IndexLayer indexLayer, UUID profilerId)
			throws StorageException {
		GlobalProfilerLogIndex result = indexLayer.openGlobalIndex(GlobalProfilerLogIndex.class);
		result.setProfiler(profilerId);
		return result;
	}

	/**
	 * Deletes every entry that passes the time, level and regex filters; sorting and truncation
	 * are skipped, so maxResults does not limit what is deleted. When nothing matches, the
	 * wrapper's delete is not called.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> void deleteLogEntries(
			LogFilteringParameters logFilteringParameters,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		List<SHORT_LOG_ENTRY> entriesToDelete = getShortLogsWithoutSortAndTruncate(logFilteringParameters, index);
		if (entriesToDelete.isEmpty()) {
			return;
		}
		index.deleteLogEntries(entriesToDelete);
	}

	/**
	 * Returns the filtered entries in the order the index yields them, before any sorting or
	 * truncation.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<SHORT_LOG_ENTRY> getShortLogsWithoutSortAndTruncate(
			LogFilteringParameters logFilteringParameters,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {

		boolean newestEntriesFirst = shouldSortByNewestEntriesFirst(logFilteringParameters);

		ELogLevel minLogLevel = logFilteringParameters.getMinLogLevel();
		long startTimestamp = logFilteringParameters.getStartTimestamp();
		long endTimestamp = logFilteringParameters.getEndTimestamp();

		// The index always receives the smaller timestamp as start and the larger one as end, with
		// direction passed as a flag. For example, start 2000 and end 1000 sets newest-first and
		// queries the range 1000 to 2000.
		if (newestEntriesFirst) {
			startTimestamp = logFilteringParameters.getEndTimestamp();
			endTimestamp = logFilteringParameters.getStartTimestamp();
		}

		List<SHORT_LOG_ENTRY> logEntries = new ArrayList<>();
		// The collapsed query also passes the oldest timestamp from the parameters; the plain
		// query does not use it.
		if (logFilteringParameters.isCollapseRepeatedEntries()) {
			logEntries.addAll(index.getCollapsedEntries(minLogLevel, startTimestamp, endTimestamp,
					logFilteringParameters.getOldestTimestamp(), newestEntriesFirst));
		} else {
			logEntries.addAll(index.getEntries(minLogLevel, startTimestamp, endTimestamp, newestEntriesFirst));
		}
		// The regex is applied after loading, so the index sees only the time range and minimum
		// level.
		logEntries = filterEntries(logFilteringParameters, index, logEntries);
		return logEntries;
	}

	/**
	 * The count passed first is the size after filtering but before truncation. For example, 250
	 * matches with maxResults 100 yields a total of 250 and a list of 100 entries.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> ShortLogResponse<SHORT_LOG_ENTRY> getShortLogs(
			LogFilteringParameters logFilteringParameters,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		List<SHORT_LOG_ENTRY> logEntries = getShortLogsWithoutSortAndTruncate(logFilteringParameters, index);
		boolean newestEntriesFirst = shouldSortByNewestEntriesFirst(logFilteringParameters);

		return new ShortLogResponse<>(logEntries.size(),
				sortAndTruncateResult(logEntries, logFilteringParameters.getMaxResults(), newestEntriesFirst),
				index.haveLogsBeenTruncated());
	}

	/**
	 * Treats a missing detailed log or a storage failure as no match, so under exclude mode such
	 * entries are kept rather than dropped.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> boolean detailedLogMatches(
			LogEntryIdentifier id, Pattern filterPattern,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {
		try {
			DETAILED_LOG_ENTRY detailedLog = index.getDetailedLog(id);
			if (detailedLog == null) {
				return false;
			}
			return detailedLog.matches(filterPattern);
		} catch (StorageException e) {
			return false;
		}
	}

	/**
	 * Equal start and end timestamps count as oldest first.
	 */
	private static boolean shouldSortByNewestEntriesFirst(LogFilteringParameters logFilteringParameters) {
		return logFilteringParameters.getStartTimestamp() > logFilteringParameters.getEndTimestamp();
	}

	/**
	 * An empty regex returns the input list unchanged. An invalid regex makes Pattern.compile
	 * throw PatternSyntaxException.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase> List<SHORT_LOG_ENTRY> filterEntries(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG_ENTRY, ?> index,
			List<SHORT_LOG_ENTRY> logEntries) {
		String filterRegex = logFilteringParameters.getFilterRegex();
		if (StringUtils.isEmpty(filterRegex)) {
			return logEntries;
		}
		Pattern filterPattern = Pattern.compile(filterRegex, Pattern.CASE_INSENSITIVE);
		boolean includeMatches = logFilteringParameters.isIncludeMatches();
		boolean searchDetailedLogs = logFilteringParameters.isSearchDetailedLogs();

		// An entry is kept when its match result equals includeMatches; detailed logs are looked
		// up only if searching them is enabled and the short entry did not match. For example,
		// with includeMatches false, a short-entry match gives true == false, so the entry is
		// dropped.
		Predicate<SHORT_LOG_ENTRY> filter = logEntry -> (logEntry.matches(filterPattern)
				|| (searchDetailedLogs && detailedLogMatches(logEntry.getId(), filterPattern, index)))
				== includeMatches;

		return CollectionUtils.filter(logEntries, filter);
	}

	/**
	 * Sorts the given list in place by the entries' natural order, reversed for newest first. A
	 * maxResults of zero or below means no limit.
	 */
	private static <T extends LogEntryBase> List<T> sortAndTruncateResult(List<T> logEntries, int maxResults,
			boolean sortNewestToTop) {
		if (sortNewestToTop) {
			Collections.sort(logEntries, Collections.reverseOrder());
		} else {
			Collections.sort(logEntries);
		}
		if (maxResults > 0 && logEntries.size() > maxResults) {
			logEntries = logEntries.subList(0, maxResults);
		}
		// Copies the result so callers get an independent list rather than a subList view of the
		// sorted input.
		return new ArrayList<>(logEntries);
	}

	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, LogEntryIdentifier id)
			throws StorageException {
		// A missing detailed log becomes a BadRequestException whose message names the requested
		// timestamp.
		return Optional.ofNullable(index.getDetailedLog(id)).orElseThrow(() -> new BadRequestException(
				"Tried to load a detailed log that does not exist for timestamp " + id.timestamp()));
	}

	/**
	 * Produces one frequency record per project and index pair in the wrapper's order, passing
	 * each level-count array as the index returns it.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = index
				.getAllProjectsAndIndexes();
		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> pair : allProjectsAndIndexes) {
			PublicProjectId project = pair.getFirst();
			int[] frequencies = pair.getSecond().getLogLevelFrequencies();
			result.add(new ProjectLogLevelFrequencies(project, frequencies));
		}
		return result;
	}

	/**
	 * Only one provider is invoked: the global one for maintenance ids, the project one otherwise.
	 * A null project fails fast with a NullPointerException.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> determineIndexForProject(
			PublicProjectId project, IndexLayer indexLayer,
			FunctionWithException<IndexLayer, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> globalIndexProvider,
			BiFunctionWithException<IndexLayer, PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> projectIndexProvider)
			throws StorageException {
		Preconditions.checkNotNull(project);
		if (SchedulingConstants.isMaintenance(project)) {
			return globalIndexProvider.apply(indexLayer);
		} else {
			return projectIndexProvider.apply(indexLayer, project);
		}
	}

	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Response createLogDownload(
			String filename, LogFilteringParameters logFilteringParameters, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		// Short entries are queried now, so storage errors surface before the response is built;
		// detailed logs are read later while streaming.
		StreamingOutput streamingOutput = getStreamingLogOutputFromIndex(logFilteringParameters, maxChars, index);
		// The ".txt" suffix is appended to the given name, and the body is served as plain text.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.TEXT_PLAIN_TYPE, filename + ".txt");
	}

	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromIndex(
			LogFilteringParameters logFilteringParameters, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		// Uses the sorted and truncated list, so the download follows the same ordering and
		// maxResults as the short-log view.
		List<SHORT_LOG_ENTRY> shortEventLogs = getShortLogs(logFilteringParameters, index).getLogEntries();
		return getStreamingLogOutputFromLogEntries(shortEventLogs, index, logFilteringParameters, maxChars);
	}

	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromLogEntries(
			List<SHORT_LOG_ENTRY> shortEventLogs,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			LogFilteringParameters logFilteringParameters, int maxChars) {
		// The lambda runs only when the response body is written, so the index must still be
		// usable at that time.
		return output -> {
			writeToOutputStream(shortEventLogs, index, logFilteringParameters, maxChars, output);
		};
	}

	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> void writeToOutputStream(
			List<SHORT_LOG_ENTRY> shortEventLogs,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			LogFilteringParameters logFilteringParameters, int maxChars, OutputStream output) throws IOException {
		// The header line with the active filters is written before any entry.
		PrintWriter writer = getPrintWriter(output, maxChars);
		writer.print(printFiltersToCommentLine(logFilteringParameters.getMaxResults(), maxChars,
				logFilteringParameters.getStartTimestamp(), logFilteringParameters.getEndTimestamp(),
				shouldSortByNewestEntriesFirst(logFilteringParameters), logFilteringParameters.getFilterRegex(),
				logFilteringParameters.isIncludeMatches()));
		for (SHORT_LOG_ENTRY entry : shortEventLogs) {
			writer.write(entry.getFormattedLogEntry());
			writer.println();
			try {
				// Entries without a detailed log get only their short line; otherwise each
				// detailed line follows, plus a blank separator line only if at least one detailed
				// line was written.
				DETAILED_LOG_ENTRY details = index.getDetailedLog(entry.getId());
				if (details == null) {
					continue;
				}
				Iterator<String> eventsIterator = details.getFormattedLogEntry().iterator();
				boolean hadEntry = false;
				while (eventsIterator.hasNext()) {
					writer.println(eventsIterator.next());
					hadEntry = true;
				}
				if (hadEntry) {
					writer.println();
				}
			} catch (StorageException e) {
				// StreamingOutput can only propagate IOException, so storage failures are wrapped
				// here.
				throw new IOException(e);
			}
		}
		// The flush pushes buffered text to the stream; the writer is not closed, so the output
		// stream stays open for its owner.
		writer.flush();
	}

	/**
	 * Encodes as UTF-8 through a buffer; a positive maxChars wraps the buffer in a LimitedWriter
	 * with that limit, while zero or below leaves output unlimited.
	 */
	private static PrintWriter getPrintWriter(OutputStream outputStream, int maxChars) {
		BufferedWriter internalWriter = new BufferedWriter(
				new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		if (maxChars > 0) {
			return new PrintWriter(new LimitedWriter(internalWriter, maxChars));
		}
		return new PrintWriter(internalWriter);
	}

	/**
	 * Builds the single header line of a download: limits of zero or below are shown as
	 * "unlimited", and an empty regex is shown as "none (all entries match)".
	 */
	private static String printFiltersToCommentLine(int maxResults, int maxChars, long start, long end,
			boolean newestEntriesFirst, String regex, boolean included) {

		String sortingString;
		if (newestEntriesFirst) {
			sortingString = "newest first";
		} else {
			sortingString = "oldest first";
		}

		String includedString;
		if (included) {
			includedString = "included";
		} else {
			includedString = "excluded";
		}

		String regexString = regex + " (matching entries are " + includedString + ")";
		if (StringUtils.isEmpty(regex)) {
			regexString = "none (all entries match)";
		}

		String maxResultsString = String.valueOf(maxResults);
		if (maxResults <= 0) {
			maxResultsString = "unlimited";
		}

		String maxCharsString = String.valueOf(maxChars);
		if (maxChars <= 0) {
			maxCharsString = "unlimited";
		}

		// Swapping makes the smaller timestamp print first regardless of direction; the sort
		// direction is reported separately in sortingString.
		if (start > end) {
			long swap = end;
			end = start;
			start = swap;
		}

		return "Filters: Max results: " + maxResultsString + ", max characters: " + maxCharsString
				+ ", start date " + new Date(start) + " (timestamp " + start + "), oldest date: "
				+ new Date(end) + " (timestamp " + end + "), sorting: " + sortingString + ", regex: "
				+ regexString + "\n";
	}

}
