package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.interaction.ShortInteractionLog;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.GlobalCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ProjectCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
import com.melnevo.core.log.worker.DetailedWorkerLog;
import com.melnevo.service.framework.logging.LogServiceUtils;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.engine.core.logging.LoggingEventTransport;
import org.conqat.engine.core.logging.LoggingUtils;
import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectIdBase;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility methods for writing service, interaction and critical event logs. */
public class ServiceLogHandlerUtils {

	/** Tracks how many log entries the executor still has to process. */
	private static final AtomicInteger PENDING_LOG_ENTRIES = new AtomicInteger(0);

	/**
	 * Single thread pool that writes logs asynchronously. The maximum limit of 5 is only used if more than 100 entries
	 * are open.
	 */
	private static final Executor ASYNC_LOGGING_EXECUTOR = new ThreadPoolExecutor(
			/* corePoolSize = */ 1,
			/* maximumPoolSize = */ 5,
			0L,
			TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<>(100),
			new ThreadPoolExecutor.CallerRunsPolicy()
	) {
		// Counts every submitted task, including those the CallerRunsPolicy runs on the calling
		// thread once the queue of 100 is full.
		@Override
		public void execute(@NonNull Runnable command) {
			// Track the number of processed commands so that #waitForAllLogsToBeWritten() can wait for pending tasks.
			PENDING_LOG_ENTRIES.incrementAndGet();
			// With a core size of 1, the extra threads up to 5 start only after the bounded queue
			// fills.
			super.execute(command);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);

			// #waitForAllLogsToBeWritten() waits on the PENDING_LOG_ENTRIES monitor.
			// Therefore, when the count reaches 0, we need to notify all to get to #waitForAllLogsToBeWritten() to finish.
			if (PENDING_LOG_ENTRIES.decrementAndGet() == 0) {
				// The notify is done under the monitor so a waiter that has checked the count and
				// is about to wait is not missed.
				synchronized (PENDING_LOG_ENTRIES) {
					PENDING_LOG_ENTRIES.notifyAll();
				}
			}
		}
	};

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * In order to make log index tests work without flakiness, this needs to be called before assertions against the
	 * {@link IndexLayer} are done.
	 */
	@VisibleForTesting
	public static void waitForAllLogsToBeWritten() throws InterruptedException {
		// Loops because the wait can wake spuriously or before the count reaches 0.
		while (PENDING_LOG_ENTRIES.get() > 0) {
			synchronized (PENDING_LOG_ENTRIES) {
				PENDING_LOG_ENTRIES.wait();
			}
		}
	}

	/**
	 * Determines the project name (e.g. "myProject" for "/p/myProject/somePath") for an incoming request. Returns null
	 * in case the project name could not be determined.
	 */
	public static IProjectId determineProject(ContainerRequestContext context) {
		// Uses only the first value of the "project" path parameter; with no such parameter the
		// result is null.
		if (context.getUriInfo().getPathParameters().get("project") != null) {
			return ProjectIdBase.convert(context.getUriInfo().getPathParameters().get("project").get(0));
		}
		return null;
	}

	/** Write critical event log */
	public static void writeCriticalEventLog(ShortCriticalEventServiceLog shortCriticalEventLog,
											 DetailedServiceLog detailedServiceLog,
											 IndexLayer indexLayer, InternalProjectId projectId) {
		try {
			// Runs synchronously, unlike the other writes here, so the event is stored before this
			// returns.
			if (LogServiceUtils.requiresGlobalLog(projectId)) {
				GlobalCriticalEventServiceLogIndex globalLogIndex = LogServiceUtils.getGlobalCriticalEventLogIndex(indexLayer);
				globalLogIndex.insertLog(shortCriticalEventLog, detailedServiceLog);
			} else {
				ProjectCriticalEventServiceLogIndex projectLogIndex = LogServiceUtils.getProjectCriticalEventLogIndex(
						indexLayer,
						projectId);
				projectLogIndex.insertLog(shortCriticalEventLog, detailedServiceLog);
			}

		} catch (StorageException e) {
			// On a storage failure the event goes to log4j instead, and the exception is not
			// rethrown.
			fallbackToLog4jLogging(shortCriticalEventLog.getEventMessage(), detailedServiceLog, e);
		}
	}

	private static void fallbackToLog4jLogging(String message, DetailedServiceLog detailedServiceLog,
											   StorageException e) {
		writeServiceLogWithLog4j(message, detailedServiceLog);
		// Only the exception message is logged, not its stack trace.
		LOGGER.error("Error attempting to write log to index (see original log message above): " + e.getMessage());
	}

	private static void writeServiceLogWithLog4j(String message, DetailedServiceLog detailedServiceLog) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(message);
		if (detailedServiceLog != null) {
			// A null detailed log, as the interaction fallback passes, writes only the message.
			for (LoggingEventTransport event : detailedServiceLog.getLoggingEvents()) {
				logMessage.append(event.toString());
				logMessage.append("\n");
			}
		}
		LOGGER.error(logMessage);
	}

	/**
	 * Writes log events for which {@link LoggingUtils#isInteractionLog(LogEvent)} returns {@code true} to the
	 * interaction log index of the given project, or to the global one. The storage operation is performed in a
	 * separate thread.
	 */
	public static void writeInteractionLog(InternalProjectId project, long timestamp, String target,
										   List<LogEvent> logEvents, IndexLayer indexLayer) {
		// With no interaction events, nothing is submitted, so the pending count is unchanged.
		List<LogEvent> interactionLogEvents = CollectionUtils.filter(logEvents, LoggingUtils::isInteractionLog);
		if (interactionLogEvents.isEmpty()) {
			return;
		}

		ASYNC_LOGGING_EXECUTOR.execute(() -> {
			try {
				LogIndexBase<ShortInteractionLog, DetailedWorkerLog> interactionLogIndex = getInteractionLogIndex(
						indexLayer, project);
				for (LogEvent interactionLogEvent : interactionLogEvents) {
					// Every event gets the same request timestamp; freshWithTimestamp is relied on
					// to keep the entries distinct.
					interactionLogIndex.insertLog(new ShortInteractionLog(
									LogEntryIdentifier.freshWithTimestamp(timestamp),
									target,
									project,
									null,
									interactionLogEvent.getMessage()
							),
							null
					);
				}
			} catch (StorageException e) {
				ServiceLogHandlerUtils.fallbackToLog4jLogging("Could not log interaction", null, e);
			}
		});
	}

	/** Writes the service log asynchronously if the given log level requires it. */
	public static void writeServiceLog(ShortServiceLog shortServiceLog, DetailedServiceLog detailedServiceLog,
									   ELogLevel serviceLogLevel,
									   IndexLayer indexLayer, IProjectId project) {
		// The level check runs before submitting, so filtered logs never reach the executor.
		if (!shouldWriteLog(shortServiceLog.getErrorCount(), shortServiceLog.getWarningCount(), serviceLogLevel)) {
			return;
		}

		ASYNC_LOGGING_EXECUTOR.execute(() -> {
			try {
				getLogIndex(indexLayer, project).insertLog(shortServiceLog, detailedServiceLog);
			} catch (StorageException e) {
				ServiceLogHandlerUtils.fallbackToLog4jLogging(shortServiceLog.toString(), detailedServiceLog, e);
			}
		});
	}

	/**
	 * Returns either the project service log index if the given project is writing its logs to it, or the global log
	 * index.
	 */
	private static LogIndexBase<ShortServiceLog, DetailedServiceLog> getLogIndex(
			IndexLayer indexLayer, IProjectId project) throws StorageException {
		if (LogServiceUtils.requiresGlobalLog(project)) {
			return LogServiceUtils.getGlobalServiceLogIndex(indexLayer);
		}

		return LogServiceUtils.getProjectServiceLogIndex(indexLayer, project);
	}

	/**
	 * Returns either the project interaction log index if the given project is writing its logs to it, or the global
	 * interaction log index.
	 */
	private static LogIndexBase<ShortInteractionLog, DetailedWorkerLog> getInteractionLogIndex(
			IndexLayer indexLayer, InternalProjectId project) throws StorageException {
		if (LogServiceUtils.requiresGlobalLog(project)) {
			return LogServiceUtils.getGlobalInteractionLogIndex(indexLayer);
		}

		return LogServiceUtils.getProjectInteractionLogIndex(indexLayer, project);
	}

	/** Determines whether a log should be logged based on the given log level and logging settings. */
	private static boolean shouldWriteLog(int errorCount, int warningCount, ELogLevel logLevel) {
        // The switch covers every level. ERROR writes only when there are errors, and WARN when
        // there are errors or warnings. For example, WARN with 0 errors and 2 warnings writes.
        return switch (logLevel) {
            case ALL, TRACE, DEBUG, INFO -> true;
            case OFF, FATAL -> false;
            case ERROR -> errorCount > 0;
            case WARN -> errorCount > 0 || warningCount > 0;
        };
	}
}
